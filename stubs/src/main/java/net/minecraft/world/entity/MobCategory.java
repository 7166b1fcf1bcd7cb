// Plain stand-in of the host's API for this mod: MobCategory.
package net.minecraft.world.entity;

/** Spawn category of an entity type. */
public enum MobCategory {
    MISC
}
