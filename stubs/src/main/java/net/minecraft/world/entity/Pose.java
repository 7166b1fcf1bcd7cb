// Plain stand-in of the host's API for this mod: Pose.
package net.minecraft.world.entity;

/** Body pose, which selects the entity's dimensions. */
public enum Pose {
    STANDING
}
