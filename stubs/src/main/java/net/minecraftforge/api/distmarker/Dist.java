// Plain stand-in of the host's API for this mod: Dist.
package net.minecraftforge.api.distmarker;

/** The physical side a piece of code is meant for. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
