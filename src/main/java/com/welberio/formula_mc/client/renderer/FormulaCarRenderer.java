package com.welberio.formula_mc.client.renderer;

import com.welberio.formula_mc.client.model.FormulaCarGeoModel;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer GeckoLib per {@link FormulaCarEntity}. Applica lo yaw e i
 * {@link FormulaCarEntity#getBodyRoll()} / {@link FormulaCarEntity#getBodyPitch()}
 * interpolati, ruota il volante, nasconde i bricks delle ruote montate e
 * aggiunge il {@link WheelRenderLayer} per le ruote.
 */
public class FormulaCarRenderer extends GeoEntityRenderer<FormulaCarEntity> {

    /** Traslazione del modello applicata dopo roll e pitch. */
    private static final float PIVOT_OFFSET_X = 0.0F;
    /**
     * Applied after roll and pitch, so this 0.9 shift runs along the tilted axes and the body
     * tilts about the entity origin, not the model centre.
     */
    private static final float PIVOT_OFFSET_Z = 0.9F;

    public FormulaCarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FormulaCarGeoModel());
        // Layer custom: re-renderizza le ruote con texture per compound.
        this.addRenderLayer(new WheelRenderLayer(this));
    }

    /**
     * Applica lo yaw interpolato, poi bodyRoll (asse Z) e bodyPitch (asse X),
     * infine trasla il modello del pivot offset.
     */
    @Override
    protected void applyRotations(FormulaCarEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        float interpolatedYaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - interpolatedYaw));

        // Previous and current values are blended by partialTick so the tilt moves smoothly
        // between ticks.
        float roll = Mth.m_14179_(partialTick, entity.getBodyRollO(), entity.getBodyRoll());
        float pitch = Mth.m_14179_(partialTick, entity.getBodyPitchO(), entity.getBodyPitch());

        // Roll is applied before pitch; swapping them changes the result whenever both are
        // non-zero.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poseStack.m_252880_(PIVOT_OFFSET_X, 0.0F, PIVOT_OFFSET_Z);
    }

    /**
     * Aggiorna i bone del modello prima del render standard.
     */
    @Override
    public void m_7392_(FormulaCarEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Bones must be set before the standard render, which draws whatever state they hold.
        updateCarModel(entity, partialTick);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Ruota il volante sull'asse Z e nasconde i bricks delle ruote montate.
     */
    private void updateCarModel(FormulaCarEntity entity, float partialTick) {
        GeoModel<FormulaCarEntity> model = this.getGeoModel();

        GeoBone steeringWheel = model.getBone("steering_wheel").orElse(null);
        if (steeringWheel != null) {
            float steerAngle = Mth.m_14179_(partialTick, entity.getSteerAngleO(), entity.getSteerAngle());
            // Il volante ruota 10 volte l'angolo di sterzo.
            float wheelDeg = steerAngle * 10.0F;
            steeringWheel.setRotZ((float) Math.toRadians(-wheelDeg));
        }
        // Ogni bricks viene nascosto quando la ruota corrispondente e' montata.
        setHidden(model, "bricksL0", entity.isWheelInstalled(0));
        // Indices 0 to 3 map to L0, L1, R0, R1, the same order as the BONES array in the wheel
        // layer.
        setHidden(model, "bricksL1", entity.isWheelInstalled(1));
        setHidden(model, "bricksR0", entity.isWheelInstalled(2));
        setHidden(model, "bricksR1", entity.isWheelInstalled(3));
    }

    private void setHidden(GeoModel<FormulaCarEntity> model, String bone, boolean hidden) {
        // A bone missing from the model is silently skipped.
        model.getBone(bone).ifPresent(b -> b.setHidden(hidden));
    }
}
