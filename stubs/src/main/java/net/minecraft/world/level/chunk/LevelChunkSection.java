// Plain stand-in of the host's API for this mod: LevelChunkSection.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A live view of one 16x16x16 section of a level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final int sectionX;
    private final int sectionY;
    private final int sectionZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.sectionX = sectionX;
        this.sectionY = sectionY;
        this.sectionZ = sectionZ;
    }

    /** The block at local coordinates 0..15. */
    public BlockState m_62982_(int x, int y, int z) {
        return level.getBlockState((sectionX << 4) + (x & 15), (sectionY << 4) + (y & 15), (sectionZ << 4) + (z & 15));
    }

    /** True when the section holds only air. */
    public boolean m_188008_() {
        return level.sectionIsEmpty(sectionX, sectionY, sectionZ);
    }

    /** True when some state present in the section passes the test. */
    public boolean m_63002_(Predicate<BlockState> test) {
        return level.sectionHas(sectionX, sectionY, sectionZ, test);
    }
}
