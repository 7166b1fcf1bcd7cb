// Plain stand-in of the host's API for this mod: ChunkPos.
package net.minecraft.world.level;

/** The position of a 16x16 column of blocks. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int m_45604_() {
        return x << 4;
    }

    public int m_45605_() {
        return z << 4;
    }

    public int m_45608_() {
        return (x << 4) + 15;
    }

    public int m_45609_() {
        return (z << 4) + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
