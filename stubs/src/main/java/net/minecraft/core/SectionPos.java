// Plain stand-in of the host's API for this mod: SectionPos.
package net.minecraft.core;

/** Conversions between block and 16-block section coordinates. */
public class SectionPos {
    private SectionPos() {}

    /** Block coordinate to section coordinate. */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    /** Section coordinate to its lowest block coordinate. */
    public static int m_123223_(int sectionCoord) {
        return sectionCoord << 4;
    }
}
