// Plain stand-in of the host's API for this mod: MoverType.
package net.minecraft.world.entity;

/** What caused a move. */
public enum MoverType {
    SELF
}
