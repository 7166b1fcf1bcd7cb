// Plain stand-in of the host's API for this mod: Camera.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where the view is drawn from: a position and yaw, pitch and roll in degrees. */
public class Camera {
    /** Eye height above an entity's feet used when the camera follows it. */
    public static final double EYE_HEIGHT = 1.62;

    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yaw;
    private float pitch;
    private float roll;

    /** Follows the entity: its interpolated position at eye height and its facing. */
    public void setup(Entity entity, float partialTick) {
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) + EYE_HEIGHT;
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        this.position = new Vec3(x, y, z);
        this.yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        this.pitch = entity.getXRot();
        this.roll = 0.0F;
    }

    /** Moves the camera. */
    public void m_90581_(Vec3 position) {
        this.position = position;
    }

    public void setAngles(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
