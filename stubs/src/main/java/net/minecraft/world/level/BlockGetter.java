// Plain stand-in of the host's API for this mod: BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Anything blocks can be read from. */
public interface BlockGetter {

    /** The block at a position; air where none was set. */
    BlockState m_8055_(BlockPos pos);
}
