// Plain stand-in of the host's API for this mod: GeoArmorRenderer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws a GeckoLib armor piece over a humanoid. Call {@link #prepForRender} with the wearer, stack
 * and slot, then {@link #render}: the body-part bones are looked up by their armor bone names,
 * {@link #applyBoneVisibilityBySlot} shows the parts for the slot, and the model is drawn.
 */
public class GeoArmorRenderer<T extends net.minecraft.world.item.Item & software.bernie.geckolib.core.animatable.GeoAnimatable>
        extends HumanoidModel<LivingEntity> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    private final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    protected T animatable;
    protected EquipmentSlot currentSlot;

    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return Collections.unmodifiableList(renderLayers);
    }

    /** Remembers what is drawn next: the armor stack's item and the slot. */
    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        if (entity == null || stack == null || slot == null) {
            return;
        }
        this.animatable = (T) stack.m_41720_();
        this.currentSlot = slot;
    }

    /** The host's entry: draws the armor prepared by {@link #prepForRender}. */
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, float partialTick) {
        if (animatable == null) {
            return;
        }
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        grabRelevantBones(baked);
        applyBoneVisibilityBySlot(currentSlot);
        defaultRender(poseStack, animatable, bufferSource, null, null, 0.0F, partialTick,
                EntityRenderer.FULL_BRIGHT);
    }

    /** Looks up the body-part bones by their armor bone names. */
    protected void grabRelevantBones(BakedGeoModel baked) {
        head = baked.getBone("armorHead").orElse(null);
        body = baked.getBone("armorBody").orElse(null);
        rightArm = baked.getBone("armorRightArm").orElse(null);
        leftArm = baked.getBone("armorLeftArm").orElse(null);
        rightLeg = baked.getBone("armorRightLeg").orElse(null);
        leftLeg = baked.getBone("armorLeftLeg").orElse(null);
        rightBoot = baked.getBone("armorRightBoot").orElse(null);
        leftBoot = baked.getBone("armorLeftBoot").orElse(null);
    }

    /** Shows only the parts the slot covers: head; body and arms; legs; or boots. */
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        setAllBonesVisible(false);
        if (currentSlot == null) {
            return;
        }
        switch (currentSlot.name()) {
            case "HEAD" -> setBoneVisible(head, true);
            case "CHEST" -> {
                setBoneVisible(body, true);
                setBoneVisible(rightArm, true);
                setBoneVisible(leftArm, true);
            }
            case "LEGS" -> {
                setBoneVisible(rightLeg, true);
                setBoneVisible(leftLeg, true);
            }
            case "FEET" -> {
                setBoneVisible(rightBoot, true);
                setBoneVisible(leftBoot, true);
            }
            default -> {
            }
        }
    }

    /** Shows or hides every body-part bone. */
    protected void setAllBonesVisible(boolean visible) {
        setBoneVisible(head, visible);
        setBoneVisible(body, visible);
        setBoneVisible(rightArm, visible);
        setBoneVisible(leftArm, visible);
        setBoneVisible(rightLeg, visible);
        setBoneVisible(leftLeg, visible);
        setBoneVisible(rightBoot, visible);
        setBoneVisible(leftBoot, visible);
    }

    /** Shows or hides one bone; a missing bone is skipped. */
    protected void setBoneVisible(GeoBone bone, boolean visible) {
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }
}
