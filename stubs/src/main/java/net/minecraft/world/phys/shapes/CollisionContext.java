// Plain stand-in of the host's API for this mod: CollisionContext.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who a collision shape is asked for (an entity, or nobody). */
public interface CollisionContext {
    /** The entity the shape is asked for, or null. */
    Entity getEntity();

    static CollisionContext empty() {
        return () -> null;
    }
}
