// Plain stand-in of the host's API for this mod: ChunkStatus.
package net.minecraft.world.level.chunk;

/** How far a chunk is generated. The stand-in's chunks are always complete. */
public class ChunkStatus {
    /** Fully generated. */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
