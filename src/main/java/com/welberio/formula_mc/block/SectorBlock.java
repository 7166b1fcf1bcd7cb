package com.welberio.formula_mc.block;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Timing-sector block. Each sector (1, 2, 3) has its own block type; a car
 * stepping on it is told the sector index.
 */
public class SectorBlock extends Block {

    /**
     * Set at registration to 1, 2 or 3 by ModBlocks. No range check is made here.
     */
    private final int sectorIndex;

    public SectorBlock(Properties props, int sectorIndex) {
        super(props);
        this.sectorIndex = sectorIndex;
    }

    /**
     * Unlike the other timing blocks, super runs first and f_46443_ is not checked. The car is
     * told the sector index, not the position.
     */
    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        super.m_141947_(level, pos, state, entity);
        if (entity instanceof FormulaCarEntity car) {
            car.onSectorBlock(sectorIndex);
        }
    }

    public int sectorIndex() { return sectorIndex; }
}
