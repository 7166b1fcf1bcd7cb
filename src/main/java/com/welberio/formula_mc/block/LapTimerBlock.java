package com.welberio.formula_mc.block;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Start-finish timing block.
 * Calls {@link FormulaCarEntity#onLapTimerBlock(BlockPos)} on the server when a
 * car steps on the block.
 */
public class LapTimerBlock extends Block {

    public LapTimerBlock(Properties props) {
        super(props);
    }

    /**
     * Only a FormulaCarEntity is notified, and only when level.f_46443_ is false. The super call
     * still runs for every entity and every level.
     */
    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!level.f_46443_ && entity instanceof FormulaCarEntity car) {
            car.onLapTimerBlock(pos);
        }
        super.m_141947_(level, pos, state, entity);
    }
}
