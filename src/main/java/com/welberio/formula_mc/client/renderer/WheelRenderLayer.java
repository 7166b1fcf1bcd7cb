package com.welberio.formula_mc.client.renderer;

import com.welberio.formula_mc.client.model.FormulaWheelsGeoModel;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.physics.TireCompound;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Render layer GeckoLib che ridisegna le 4 ruote sopra il modello
 * principale dell'auto usando {@link FormulaWheelsGeoModel}:
 * <ul>
 *   <li><b>Pose interpolata</b>: rotazione di rotolamento (fronte e retro)
 *       e sterzo Ackermann applicati ai bone del baked model.</li>
 *   <li><b>Texture per compound</b>: un draw per ogni {@link TireCompound}
 *       montato, con la texture {@link TireCompound#textureId()} e visibili
 *       solo le ruote di quel compound.</li>
 *   <li><b>Nessuna ruota</b>: il layer non disegna nulla.</li>
 * </ul>
 */
public class WheelRenderLayer extends GeoRenderLayer<FormulaCarEntity> {

    /** Bone delle ruote nel {@code wheels.geo.json}:
     * wheelL0 front-left, wheelL1 front-right, wheelR0 rear-left,
     * wheelR1 rear-right. */
    private static final String[] BONES = {"wheelL0", "wheelL1", "wheelR0", "wheelR1"};

    /**
     * Each layer owns its own model instance, whose baked model is reused every frame.
     */
    private final FormulaWheelsGeoModel wheelsModel = new FormulaWheelsGeoModel();

    private static final double WHEELBASE_M = 3.40;
    /**
     * Angles depend only on the track-to-wheelbase ratio, since the radius is derived from the
     * wheelbase; scaling both leaves the output unchanged.
     */
    private static final double TRACK_M = 1.62;

    public WheelRenderLayer(GeoRenderer<FormulaCarEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, FormulaCarEntity car, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource,
                       VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

        // Nessuna ruota -> nessun layer.
        int installed = car.installedWheelCount();
        // With no wheels installed, no pass is drawn at all.
        if (installed == 0) return;

        // Riusiamo il baked-model del set ruote.
        BakedGeoModel wheels = wheelsModel.getBakedModel(
                wheelsModel.getModelResource(car));

        // Pose comune a tutti i passaggi.
        applyWheelPose(car, wheels, partialTick);

        // Un passaggio per ogni compound montato, con la sua texture.
        for (TireCompound comp : TireCompound.values()) {
            boolean any = false;
            // Compounds with no mounted wheel are skipped, so each frame issues one draw per
            // compound in use.
            for (int i = 0; i < 4; i++) {
                if (car.getWheelCompound(i) == comp) { any = true; break; }
            }
            if (!any) continue;

            // Apply hidden: ONLY the ruote with this comp are visible.
            for (int i = 0; i < 4; i++) {
                // Every pass sets all four flags, because hidden state stays on the shared baked
                // model and would otherwise carry over from the previous pass or frame.
                setHidden(wheels, BONES[i], car.getWheelCompound(i) != comp);
            }

            // Texture del compound.
            ResourceLocation tex = ResourceLocation.fromNamespaceAndPath(
                    "formula_mc", "textures/wheels/" + comp.textureId() + "_wheel.png");
            RenderType rt = RenderType.m_110458_(tex);
            VertexConsumer vc = bufferSource.m_6299_(rt);

            this.getRenderer().reRender(wheels, poseStack, bufferSource, car, rt, vc,
                    partialTick, packedLight, packedOverlay,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Applica la rotazione di rotolamento (asse X) a tutte le ruote e lo
     * sterzo Ackermann (asse Y) alle sole anteriori.
     */
    private void applyWheelPose(FormulaCarEntity car, BakedGeoModel wheels, float partialTick) {
        // Front and rear rolling are interpolated separately, so the two axles can spin at
        // different rates.
        float wheelRot = Mth.m_14179_(partialTick, car.getWheelRotationO(), car.getWheelRotation());
        float rearRot = Mth.m_14179_(partialTick, car.getRearWheelRotationO(), car.getRearWheelRotation());
        float steer = Mth.m_14179_(partialTick, car.getSteerAngleO(), car.getSteerAngle());

        float wheelRotRad = (float) Math.toRadians(wheelRot);
        float rearRotRad = (float) Math.toRadians(rearRot);

        // Steering Ackermann: L0 = FL, L1 = FR.
        // La ruota interna alla curva ha raggio minore e sterza di piu':
        //   delta_inner = atan(wheelbase / (R - track/2))
        //   delta_outer = atan(wheelbase / (R + track/2))
        float[] anglesAck = ackermannAngles(steer);

        // Ackermann degrees are negated before being converted to Y radians; FL takes index 0 and
        // FR takes index 1.
        setRot(wheels, "wheelL0", wheelRotRad, (float) Math.toRadians(-anglesAck[0]));   // FL
        setRot(wheels, "wheelL1", wheelRotRad, (float) Math.toRadians(-anglesAck[1]));   // FR
        // With a null Y, the rear bones keep whatever Y rotation they already had.
        setRot(wheels, "wheelR0", rearRotRad, null);                                      // RL
        setRot(wheels, "wheelR1", rearRotRad, null);                                      // RR
    }

    /** Setta la rotX e (opzionale) la rotY di un bone del wheels model. */
    private static void setRot(BakedGeoModel model, String bone, float rotX, Float rotY) {
        GeoBone b = model.getBone(bone).orElse(null);
        if (b == null) return;
        b.setRotX(rotX);
        if (rotY != null) b.setRotY(rotY);
    }

    private static void setHidden(BakedGeoModel model, String bone, boolean hidden) {
        model.getBone(bone).ifPresent(b -> b.setHidden(hidden));
    }

    /**
     * Angoli Ackermann delle ruote anteriori: la ruota interna alla curva
     * sterza di piu' di quella esterna.
     * Ritorna {@code {leftRot, rightRot}} in gradi.
     */
    private static float[] ackermannAngles(float steerDeg) {
        double deltaR = Math.toRadians(Math.abs(steerDeg));
        // Below 1e-4 rad the tangent is near zero and the radius would blow up, so both wheels
        // simply take the input angle.
        if (deltaR < 1e-4) return new float[]{steerDeg, steerDeg}; // dritta

        // For example, at 10 degrees the radius is 19.28, which gives about 10.43 degrees inside
        // and 9.60 degrees outside.
        double radius = WHEELBASE_M / Math.tan(deltaR);     // raggio bici equivalente
        // The 0.1 floor keeps the denominator positive once the radius drops below half the track
        // (0.81), which happens above about 76.8 degrees; the inner angle then caps at atan(34),
        // about 88.3 degrees.
        double innerRad = Math.atan(WHEELBASE_M / Math.max(0.1, radius - TRACK_M / 2.0));
        double outerRad = Math.atan(WHEELBASE_M / (radius + TRACK_M / 2.0));
        double innerDeg = Math.toDegrees(innerRad);
        double outerDeg = Math.toDegrees(outerRad);
        if (steerDeg > 0) {
            // right-turn: ack[0] = sinistro (esterno), ack[1] = destro (interno)
            return new float[]{(float) outerDeg, (float) innerDeg};
        } else {
            // A negative steer makes the left wheel the inner one, so both angles come back
            // negative, with the left one larger in size.
            return new float[]{(float) -innerDeg, (float) -outerDeg};
        }
    }
}
