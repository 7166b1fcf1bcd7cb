// Plain stand-in of the host's API for this mod: ChunkAccess.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A live view of one 16-wide column of a level's blocks, as sections from the bottom up. */
public abstract class ChunkAccess {
    private final ChunkPos pos;
    private final int minSection;
    private final LevelChunkSection[] sections;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.pos = pos;
        this.minSection = level.m_141937_() >> 4;
        int count = (level.m_151558_() - level.m_141937_()) >> 4;
        this.sections = new LevelChunkSection[count];
        for (int i = 0; i < count; i++) {
            sections[i] = new LevelChunkSection(level, pos.x, minSection + i, pos.z);
        }
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    public LevelChunkSection[] m_7103_() {
        return sections.clone();
    }

    /** Index into the sections of a section Y coordinate. */
    public int m_151566_(int sectionY) {
        return sectionY - minSection;
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }
}
