// Plain stand-in of the host's API for this mod: ServerChunkCache.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import com.mojang.datafixers.util.Either;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/** The server level's chunks. Every chunk is at hand, as a view of the level's block map. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk at these chunk coordinates. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
    }

    /** The chunk as an already completed future. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(
            int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(Either.left(m_7131_(chunkX, chunkZ)));
    }

    /**
     * Sends a vanilla packet about an entity to the clients tracking it. The stand-in's clients
     * copy every entity's position and rotation after each server tick, which is all the packets
     * sent here carry, so there is nothing more to send.
     */
    public void m_8445_(Entity entity, Object packet) {
    }
}
