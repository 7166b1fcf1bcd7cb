// Plain stand-in of the host's API for this mod: EntityTypeTest.
package net.minecraft.world.level.entity;

/** Picks the entities of one kind out of a base type. */
public interface EntityTypeTest<B, T extends B> {

    /** The entity as T when it is of this kind, else null. */
    T tryCast(B entity);
}
