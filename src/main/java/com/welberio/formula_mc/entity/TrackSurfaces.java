package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.physics.SurfaceContact;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.RegistryObject;

/** Picks the wheel surface preset from the block under a wheel. */
final class TrackSurfaces {
    /** The mod's track, pit-lane and timing blocks; all of them drive as TRACK. */
    private static final List<RegistryObject<Block>> TRACK_BLOCKS = List.of(ModBlocks.TRACK_BLOCK,
            ModBlocks.PIT_LANE_BLOCK, ModBlocks.LAP_TIMER_BLOCK, ModBlocks.SECTOR_1_BLOCK,
            ModBlocks.SECTOR_2_BLOCK, ModBlocks.SECTOR_3_BLOCK, ModBlocks.PIT_STOP_BLOCK,
            ModBlocks.PIT_STOP_LINE_BLOCK, ModBlocks.PIT_STOP_EXIT_BLOCK);

    private TrackSurfaces() {}

    static SurfaceContact sample(Level level, double x, double y, double z) {
        // Sampled 0.1 below the wheel, like the track-marker checks, so a car resting on a block
        // reads that block.
        BlockState state = level.m_8055_(BlockPos.m_274561_(x, y - 0.1, z));
        for (RegistryObject<Block> track : TRACK_BLOCKS) {
            if (state.m_60713_(track.get())) return SurfaceContact.TRACK;
        }
        // Whole words of the id path, so "grass_block" and "red_sand" match but "sandstone" does not.
        List<String> words = List.of(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_().split("_"));
        if (words.contains("grass")) return SurfaceContact.GRASS;
        if (words.contains("sand")) return SurfaceContact.SAND;
        if (words.contains("ice")) return SurfaceContact.ICE;
        if (words.contains("snow")) return SurfaceContact.SNOW;
        return SurfaceContact.DEFAULT;
    }
}
