// Plain stand-in of the host's API for this mod: PartEntity.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** Forge: one part of a multipart entity; it lives on its parent's level with the parent's type. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
