/*
 * Client-side event handlers that, while the local player rides a FormulaCarEntity, pin the camera
 * to the car and let a key toggle a rearward view. The tick handler owns the rear-view flag and
 * saves and restores the player's camera type around it. The angle and FOV handlers read that flag
 * and the current camera type every frame to choose pitch, yaw, camera position and field of view.
 * Leaving the car turns the rear view off and restores the saved camera type.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", value = Dist.CLIENT)
public final class CarViewLock {
    private static final float FIRST_PERSON_PITCH = 0.0f;
    private static final float HIGH_REAR_PITCH = 2.5f;
    private static final double HIGH_REAR_FOV = 92.0;
    private static final double HIGH_REAR_FORWARD_OFFSET = -0.55;
    private static final double HIGH_REAR_HEIGHT_OFFSET = 1.85;
    private static final float LOW_FORWARD_PITCH = 0.5f;
    private static final double LOW_FORWARD_FOV = 92.0;
    private static final double LOW_FORWARD_FORWARD_OFFSET = 1.15;
    private static final double LOW_FORWARD_HEIGHT_OFFSET = 1.45;
    private static final float REAR_VIEW_PITCH = 2.0f;
    private static final double REAR_VIEW_FOV = 88.0;
    private static final double REAR_VIEW_FORWARD_OFFSET = -1.65;
    private static final double REAR_VIEW_HEIGHT_OFFSET = 1.9;

    private static boolean rearViewCamera;
    /**
     * Camera type to restore when the rear view ends; it is only written when the rear view is
     * switched on.
     */
    private static CameraType cameraTypeBeforeRearView = CameraType.FIRST_PERSON;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        boolean pressed = false;
        // Drains every queued press of the key in one tick, so several presses within a tick
        // toggle the view once and none carry over. Presses made outside a car are drained and
        // discarded.
        while (ModKeyMappings.REAR_VIEW_CAMERA.m_90859_()) {
            pressed = true;
        }

        boolean inCar = mc.f_91074_.m_20202_() instanceof FormulaCarEntity;
        if (!inCar) {
            if (rearViewCamera) {
                rearViewCamera = false;
                mc.f_91066_.m_92157_(cameraTypeBeforeRearView);
            }
            return;
        }

        if (!pressed) {
            return;
        }

        rearViewCamera = !rearViewCamera;
        if (rearViewCamera) {
            // Saves the current type before forcing the back third-person type. The angle handler
            // checks the flag first, so this is not treated as the ordinary high rear view.
            cameraTypeBeforeRearView = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        } else {
            mc.f_91066_.m_92157_(cameraTypeBeforeRearView);
        }
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        if (!(mc.f_91074_.m_20202_() instanceof FormulaCarEntity car)) {
            return;
        }

        float partialTick = (float) event.getPartialTick();
        // Interpolates yaw between the previous and current tick by the partial tick so the camera
        // turns smoothly between ticks; for example, 10 and 20 at 0.5 give 15.
        float carYaw = Mth.m_14189_(partialTick, car.f_19859_, car.m_146908_());
        if (rearViewCamera) {
            // Adding 180 degrees points the camera backwards from the car's heading.
            event.setYaw(carYaw + 180.0f);
            event.setPitch(REAR_VIEW_PITCH);
            event.getCamera().m_90581_(onboardCameraPosition(
                    car,
                    partialTick,
                    carYaw,
                    REAR_VIEW_FORWARD_OFFSET,
                    REAR_VIEW_HEIGHT_OFFSET));
            return;
        }

        if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            event.setYaw(carYaw);
            event.setPitch(HIGH_REAR_PITCH);
            event.getCamera().m_90581_(onboardCameraPosition(
                    car,
                    partialTick,
                    carYaw,
                    HIGH_REAR_FORWARD_OFFSET,
                    HIGH_REAR_HEIGHT_OFFSET));
            return;
        }

        if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT) {
            event.setYaw(carYaw);
            event.setPitch(LOW_FORWARD_PITCH);
            event.getCamera().m_90581_(onboardCameraPosition(
                    car,
                    partialTick,
                    carYaw,
                    LOW_FORWARD_FORWARD_OFFSET,
                    LOW_FORWARD_HEIGHT_OFFSET));
            return;
        }

        // Plain first person does not move the camera but still locks yaw to the car and keeps
        // pitch level.
        if (mc.f_91066_.m_92176_().m_90612_()) {
            event.setYaw(carYaw);
            event.setPitch(FIRST_PERSON_PITCH);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        if (!(mc.f_91074_.m_20202_() instanceof FormulaCarEntity)) {
            return;
        }
        // Follows the same branch order as the angle handler; first person leaves the FOV
        // untouched.
        if (rearViewCamera) {
            event.setFOV(REAR_VIEW_FOV);
        } else if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            event.setFOV(HIGH_REAR_FOV);
        } else if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT) {
            event.setFOV(LOW_FORWARD_FOV);
        }
    }

    private static Vec3 onboardCameraPosition(
            FormulaCarEntity car,
            float partialTick,
            float carYaw,
            double forwardOffset,
            double heightOffset) {
        // Position is interpolated like yaw so the camera does not jitter between ticks.
        double x = Mth.m_14139_(partialTick, car.f_19854_, car.m_20185_());
        double y = Mth.m_14139_(partialTick, car.f_19855_, car.m_20186_());
        double z = Mth.m_14139_(partialTick, car.f_19856_, car.m_20189_());

        double yawRad = Math.toRadians(carYaw);
        // Forward vector of the yaw: yaw 0 gives (0, 1), pointing along +Z, and yaw 90 gives (-1,
        // 0). With the rear-view offset of -1.65 at yaw 0, the camera sits 1.65 blocks toward -Z
        // and 1.9 above the car's position.
        double forwardX = -Math.sin(yawRad);
        double forwardZ = Math.cos(yawRad);
        return new Vec3(
                x + forwardX * forwardOffset,
                y + heightOffset,
                z + forwardZ * forwardOffset
        );
    }

    private CarViewLock() {
    }
}
