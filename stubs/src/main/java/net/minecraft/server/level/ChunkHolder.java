// Plain stand-in of the host's API for this mod: ChunkHolder.
package net.minecraft.server.level;

/** Loading state of a chunk on the server. */
public class ChunkHolder {

    /** Why a chunk could not be loaded. */
    public interface ChunkLoadingFailure {
    }
}
