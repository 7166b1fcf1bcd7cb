/*
 * Registers the mod's blocks under the "formula_mc" namespace through one DeferredRegister. Each
 * RegistryObject gets a supplier, so the block object is built when the registry is filled, not
 * when this class loads. The timing and pit blocks take their properties from m_60926_ applied to
 * a vanilla Blocks entry, and the three SectorBlock entries pass indices 1, 2 and 3.
 */
package com.welberio.formula_mc.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {

    /**
     * Shared register that every entry below goes through; the namespace given here prefixes each
     * registry name.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "formula_mc");

    /** Start-finish timing block. */
    public static final RegistryObject<Block> LAP_TIMER_BLOCK =
            BLOCKS.register("lap_timer_block",
                    () -> new LapTimerBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_)));

    /** Sector 1 timing block. */
    public static final RegistryObject<Block> SECTOR_1_BLOCK =
            BLOCKS.register("sector_1_block",
                    () -> new SectorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50721_), 1));

    /** Sector 2 timing block. */
    public static final RegistryObject<Block> SECTOR_2_BLOCK =
            BLOCKS.register("sector_2_block",
                    () -> new SectorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50074_), 2));

    /** Sector 3 timing block. */
    public static final RegistryObject<Block> SECTOR_3_BLOCK =
            BLOCKS.register("sector_3_block",
                    () -> new SectorBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50090_), 3));

    /** Pit-stop marker. */
    public static final RegistryObject<Block> PIT_STOP_BLOCK =
            BLOCKS.register("pit_stop_block",
                    () -> new PitStopBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50330_)));

    /** Pit stop activation line. */
    public static final RegistryObject<Block> PIT_STOP_LINE_BLOCK =
            BLOCKS.register("pit_stop_line_block",
                    () -> new PitStopLineBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50502_)));

    /** Pit stop exit marker. */
    public static final RegistryObject<Block> PIT_STOP_EXIT_BLOCK =
            BLOCKS.register("pit_stop_exit_block",
                    () -> new PitStopExitBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50299_)));

    /**
     * Plain Block instances with no behaviour of their own beyond the properties they are given.
     */
    public static final RegistryObject<Block> TRACK_BLOCK = BLOCKS.register("track_block", () -> new Block (BlockBehaviour.Properties.m_60926_(Blocks.f_50505_)));
    public static final RegistryObject<Block> PIT_LANE_BLOCK = BLOCKS.register("pit_lane_block", () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50302_)));

    /**
     * Same property base as the lap timer, with m_60955_ chained on for the cabinet's larger
     * custom shape.
     */
    public static final RegistryObject<Block> TOOL_CABINET = BLOCKS.register("tool_cabinet",
            () -> new ToolCabinetBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50075_).m_60955_()));

    /**
     * Holder of static fields only, so the constructor is private.
     */
    private ModBlocks() {}
}
