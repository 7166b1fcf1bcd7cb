// Plain stand-in of the host's API for this mod: EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Draws entities of one type. */
public abstract class EntityRenderer<T extends Entity> {
    /** Full-bright packed light used when the host renders a frame. */
    public static final int FULL_BRIGHT = 0xF000F0;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Draws the entity; the base draws nothing of its own. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
    }

    /** The host's entry for one frame: a fresh pose stack, full-bright light. */
    public void render(T entity, float partialTick, MultiBufferSource bufferSource) {
        m_7392_(entity, entity.m_146908_(), partialTick, new PoseStack(), bufferSource, FULL_BRIGHT);
    }

    /** Same as {@link #render} for an entity whose type the caller knows matches. */
    @SuppressWarnings("unchecked")
    public void renderEntity(Entity entity, float partialTick, MultiBufferSource bufferSource) {
        render((T) entity, partialTick, bufferSource);
    }
}
