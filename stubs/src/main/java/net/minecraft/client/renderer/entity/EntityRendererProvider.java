// Plain stand-in of the host's API for this mod: EntityRendererProvider.
package net.minecraft.client.renderer.entity;

/** Makes the renderer of one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer may use while it is being made. */
    class Context {
    }
}
