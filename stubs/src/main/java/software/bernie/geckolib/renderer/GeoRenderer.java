// Plain stand-in of the host's API for this mod: GeoRenderer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws a GeckoLib model. {@link #defaultRender} runs the hooks in order: bake the model, pick the
 * render type and buffer, {@link #preRender}, {@link #actuallyRender} (which walks the bones
 * through {@link #renderRecursively}), the render layers, then {@link #postRender}. A visible bone
 * is "drawn" by reporting its name to the buffer.
 */
public interface GeoRenderer<T extends GeoAnimatable> {
    /** Overlay value passed when nothing tints the model. */
    int NO_OVERLAY = 0;

    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T>> getRenderLayers();

    default ResourceLocation getTextureLocation(T animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    default RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource,
                                     float partialTick) {
        return getGeoModel().getRenderType(animatable, texture);
    }

    /** One full draw of the animatable. A null render type or buffer is picked here. */
    default void defaultRender(PoseStack poseStack, T animatable, MultiBufferSource bufferSource,
                               RenderType renderType, VertexConsumer buffer, float yaw, float partialTick,
                               int packedLight) {
        poseStack.m_85836_();
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
        if (renderType == null) {
            renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        }
        if (buffer == null) {
            buffer = bufferSource.m_6299_(renderType);
        }
        preRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight,
                NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, false, partialTick,
                packedLight, NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        applyRenderLayers(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick,
                packedLight, NO_OVERLAY);
        postRender(poseStack, animatable, model, bufferSource, buffer, false, partialTick, packedLight,
                NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }

    /** Draws a model again (e.g. from a layer) with another render type, without layers. */
    default void reRender(BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource, T animatable,
                          RenderType renderType, VertexConsumer buffer, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        preRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
        actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, true, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
        postRender(poseStack, animatable, model, bufferSource, buffer, true, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    /** Before drawing; nothing by default. */
    default void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, float red, float green, float blue, float alpha) {
    }

    /** Draws every top-level bone and what hangs under it. */
    default void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                float partialTick, int packedLight, int packedOverlay, float red, float green,
                                float blue, float alpha) {
        for (GeoBone bone : model.topLevelBones()) {
            renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    /**
     * Draws one bone in its rotation (Z, then Y, then X), then its children. A hidden bone is not
     * drawn; its children are skipped when it hides them.
     */
    default void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                   float partialTick, int packedLight, int packedOverlay, float red, float green,
                                   float blue, float alpha) {
        poseStack.m_85836_();
        poseStack.m_252781_(new org.joml.Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        if (!bone.isHidden()) {
            buffer.drawBone(bone.getName());
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender,
                        partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
        poseStack.m_85849_();
    }

    /** Runs every render layer. */
    default void applyRenderLayers(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                   int packedLight, int packedOverlay) {
        for (GeoRenderLayer<T> layer : getRenderLayers()) {
            layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick,
                    packedLight, packedOverlay);
        }
    }

    /** After drawing; nothing by default. */
    default void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                            int packedOverlay, float red, float green, float blue, float alpha) {
    }
}
