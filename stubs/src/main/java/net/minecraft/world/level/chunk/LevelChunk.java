// Plain stand-in of the host's API for this mod: LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk of a level. */
public class LevelChunk extends ChunkAccess {

    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }
}
