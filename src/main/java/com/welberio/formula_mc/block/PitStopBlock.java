package com.welberio.formula_mc.block;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pit-stop marker block. Notifies a car stepping on it on the server.
 */
public class PitStopBlock extends Block {

    public PitStopBlock(Properties props) {
        super(props);
    }

    /**
     * The car gets the block position only when f_46443_ is false. The super call always runs.
     */
    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!level.f_46443_ && entity instanceof FormulaCarEntity car) {
            car.onPitStopBlock(pos);
        }
        super.m_141947_(level, pos, state, entity);
    }
}
