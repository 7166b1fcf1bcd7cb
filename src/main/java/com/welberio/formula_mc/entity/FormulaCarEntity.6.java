package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.physics.SurfaceContact;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Main entity for the Formula car.
 */
public class FormulaCarEntity extends Entity implements GeoEntity {

    // ── Synced data accessors ─────────────────────────────────────────────────
    private static final EntityDataAccessor<Float> DATA_VIS_STEER_ANGLE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_ROLL =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_PITCH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_WHEEL_SPIN =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_SLIP_FACTOR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_PIT_STOP_LOCKED =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);

    // ── Cosmetic state ────────────────────────────────────────────────────────
    private float wheelRotation  = 0.0f;  // front wheel spin angle (degrees)
    private float wheelRotationO = 0.0f;  // previous tick value for lerp
    private float rearWheelRotation  = 0.0f; // rear wheel spin angle (degrees)
    private float rearWheelRotationO = 0.0f; // previous tick value for lerp
    private float steerAngle   = 0.0f;  // current steering deflection
    private float yawRate      = 0.0f;  // yaw velocity in degrees/sec
    private float bodyRoll     = 0.0f;  // visual lean
    private float bodyPitch    = 0.0f;  // visual body pitch
    private float wheelSpin    = 0.0f;  // extra rear-wheel spin factor
    private float slipFactor   = 0.0f;  // tire slip, drives the tire smoke
    private boolean lapTimerTouchingDetector = false;
    private boolean pitStopTouchingDetector  = false;
    private boolean pitStopLineTouchingDetector = false;
    private boolean pitStopExitTouchingDetector = false;
    private boolean pitStopServicedThisVisit = false;
    /**
     * Long.MIN_VALUE / 2 is a sentinel for "never". Subtracting it from a real game time stays
     * within long range (about 4.6e18), so elapsed-time checks read as long past and never
     * overflow.
     */
    private long pitStopLastContactGameTime = Long.MIN_VALUE / 2;
    private long pitStopServiceLockUntilGameTime = Long.MIN_VALUE / 2;

    // ── Client-side entity interpolation ─────────────────────────────────────
    // Vanilla-style 2-step lerp: each server update blends position/yaw for exactly 2 ticks
    // in tickRemoteView().
    private int    lerpSteps   = 0;
    private double lerpTargetX, lerpTargetY, lerpTargetZ;
    private double lerpTargetYRot;

    // Cap on the yaw rate that collision kicks may produce.
    private static final double CAR_COLLISION_MAX_YAW_RATE_DEG_S = Math.toDegrees(3.5);

    // Last per-tick velocity applied to the car.
    private double physicsVelocityX = 0.0;
    private double physicsVelocityY = 0.0;
    private double physicsVelocityZ = 0.0;

    private record TrackMarkerTouch(boolean lapTimer, boolean pitStop, boolean pitStopLine, boolean pitStopExit) {}

    private static void applyCollisionYawKick(FormulaCarEntity car, double contactX, double contactZ,
                                              double impulseNsX, double impulseNsZ) {
        double leverX = contactX - car.m_20185_();
        double leverZ = contactZ - car.m_20189_();
        // This is the 2D cross product of lever arm and impulse, so its sign gives the spin
        // direction. A contact 1 block ahead of the centre with a sideways impulse turns the car.
        // A head-on impulse through the centre adds nothing.
        double angularImpulse = leverX * impulseNsZ - leverZ * impulseNsX;
        // The kick only changes yawRate, never velocity.
        double inertia = car.collisionYawMomentOfInertiaKgM2();
        // A near-zero inertia would make the division blow up, so no kick is applied.
        if (inertia <= 1e-6) {
            return;
        }
        double deltaYawRateDegS = Math.toDegrees(angularImpulse / inertia);
        // The sum is clamped, not just the kick, to ±toDegrees(3.5) ≈ ±200.5 deg/s. A yaw rate
        // already beyond the cap is pulled back to it by any kick.
        car.yawRate = (float) clamp(car.yawRate + deltaYawRateDegS,
                -CAR_COLLISION_MAX_YAW_RATE_DEG_S, CAR_COLLISION_MAX_YAW_RATE_DEG_S);
    }

    private static CarCollisionManifold carHullCollisionManifold(
            FormulaCarEntity carA, double ax, double az, float ayaw,
            FormulaCarEntity carB, double bx, double bz, float byaw) {
        double dx = bx - ax;
        double dz = bz - az;
        // Broad-phase reject: the cars are too far apart for any hull sections to touch.
        if (Math.hypot(dx, dz) > 12.76) {
            return null;
        }

        CarSegmentFrame aFrame = new CarSegmentFrame(ax, az, ayaw);
        CarSegmentFrame bFrame = new CarSegmentFrame(bx, bz, byaw);
        CarCollisionManifold best = null;

        for (CarSegmentBox aBox : carCollisionBoxes(aFrame)) {
            for (CarSegmentBox bBox : carCollisionBoxes(bFrame)) {
                CarCollisionManifold hit = segmentCollisionManifold(aBox, bBox);
                // Among overlapping section pairs, the one with the smallest penetration wins. The
                // result is null when no pair overlaps.
                if (hit != null && (best == null || hit.penetration < best.penetration)) {
                    best = hit;
                }
            }
        }
        return best;
    }

    private static CarSegmentBox[] carCollisionBoxes(CarSegmentFrame frame) {
        CarSegmentBox[] boxes = new CarSegmentBox[CAR_COLLISION_HULL_SECTIONS.length];
        for (int i = 0; i < CAR_COLLISION_HULL_SECTIONS.length; i++) {
            double[] section = CAR_COLLISION_HULL_SECTIONS[i];
            double centerForward = section[0];
            boxes[i] = new CarSegmentBox(
                    frame.x + centerForward * frame.fX,
                    frame.z + centerForward * frame.fZ,
                    frame.fX,
                    frame.fZ,
                    frame.rX,
                    frame.rZ,
                    section[1] + 0.16,
                    section[2] + 0.16);
        }
        return boxes;
    }

    // Separating-axis test between two oriented boxes; the normal is the axis of least overlap,
    // pointing from boxA towards boxB.
    private static CarCollisionManifold segmentCollisionManifold(CarSegmentBox boxA, CarSegmentBox boxB) {
        double[][] axes = {
                {boxA.fX, boxA.fZ}, {boxA.rX, boxA.rZ},
                {boxB.fX, boxB.fZ}, {boxB.rX, boxB.rZ}
        };

        double dx = boxB.x - boxA.x;
        double dz = boxB.z - boxA.z;
        double bestOverlap = Double.MAX_VALUE;
        double bestX = 0.0;
        double bestZ = 0.0;

        for (double[] axis : axes) {
            double axisX = axis[0];
            double axisZ = axis[1];
            double overlap = segmentProjectionOverlap(boxA, boxB, axisX, axisZ);
            // Any axis without positive overlap separates the boxes. Exactly touching (overlap 0)
            // counts as no contact.
            if (overlap <= 0.0) {
                return null;
            }
            if (overlap < bestOverlap) {
                bestOverlap = overlap;
                // The sign is chosen so the normal points from boxA's centre towards boxB's.
                double sign = (dx * axisX + dz * axisZ) >= 0.0 ? 1.0 : -1.0;
                bestX = axisX * sign;
                bestZ = axisZ * sign;
            }
        }

        // When the centres coincide within 1e-3 blocks, the direction cannot be judged and the
        // chosen normal is kept.
        if (dx * dx + dz * dz > 1.0e-6 && bestX * dx + bestZ * dz < 0.0) {
            bestX = -bestX;
            bestZ = -bestZ;
        }

        double contactAx = closestPointX(boxA, boxB.x, boxB.z);
        double contactAz = closestPointZ(boxA, boxB.x, boxB.z);
        double contactBx = closestPointX(boxB, boxA.x, boxA.z);
        double contactBz = closestPointZ(boxB, boxA.x, boxA.z);
        // The contact point is the midpoint of each box's point nearest the other box's centre.
        return new CarCollisionManifold(bestX, bestZ, bestOverlap, (contactAx + contactBx) * 0.5, (contactAz + contactBz) * 0.5);
    }

    private static double segmentProjectionOverlap(CarSegmentBox boxA, CarSegmentBox boxB, double axisX, double axisZ) {
        double aCenter = boxA.x * axisX + boxA.z * axisZ;
        double bCenter = boxB.x * axisX + boxB.z * axisZ;
        double aRadius = segmentProjectionRadius(boxA, axisX, axisZ);
        double bRadius = segmentProjectionRadius(boxB, axisX, axisZ);
        // All axes are unit vectors, so the overlap is in blocks. A positive value means the two
        // projected intervals overlap by that much.
        return aRadius + bRadius - Math.abs(bCenter - aCenter);
    }

    private static double segmentProjectionRadius(CarSegmentBox box, double axisX, double axisZ) {
        return Math.abs(box.halfLength * (box.fX * axisX + box.fZ * axisZ))
                + Math.abs(box.halfWidth * (box.rX * axisX + box.rZ * axisZ));
    }

    private static double closestPointX(CarSegmentBox box, double x, double z) {
        double dx = x - box.x;
        double dz = z - box.z;
        // Local coordinates are clamped to the box extents, so a point inside the box maps to
        // itself.
        double localF = Math.max(-box.halfLength, Math.min(box.halfLength, dx * box.fX + dz * box.fZ));
        double localR = Math.max(-box.halfWidth, Math.min(box.halfWidth, dx * box.rX + dz * box.rZ));
        return box.x + box.fX * localF + box.rX * localR;
    }

    private static double closestPointZ(CarSegmentBox box, double x, double z) {
        double dx = x - box.x;
        double dz = z - box.z;
        double localF = Math.max(-box.halfLength, Math.min(box.halfLength, dx * box.fX + dz * box.fZ));
        double localR = Math.max(-box.halfWidth, Math.min(box.halfWidth, dx * box.rX + dz * box.rZ));
        return box.z + box.fZ * localF + box.rZ * localR;
    }

    /**
     * This holds the car position with unit forward and right axes derived from yaw. It is shared
     * by every hull section.
     */
    private static final class CarSegmentFrame {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;

        CarSegmentFrame(double x, double z, float yaw) {
            double yawRad = Math.toRadians(yaw);
            this.x = x;
            this.z = z;
            // The forward and right axes are unit and perpendicular. At yaw 0, forward is +Z and
            // right is -X. At yaw 90, forward is -X and right is -Z.
            this.fX = -Math.sin(yawRad);
            this.fZ =  Math.cos(yawRad);
            this.rX = -Math.cos(yawRad);
            this.rZ = -Math.sin(yawRad);
        }
    }

    private static final class CarSegmentBox {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;
        final double halfLength;
        final double halfWidth;

        CarSegmentBox(double x, double z, double fX, double fZ, double rX, double rZ,
                      double halfLength, double halfWidth) {
            this.x = x;
            this.z = z;
            this.fX = fX;
            this.fZ = fZ;
            this.rX = rX;
            this.rZ = rZ;
            this.halfLength = halfLength;
            this.halfWidth = halfWidth;
        }
    }

    private static final class BlockCollisionManifold {
        final double normalX;
        final double normalZ;
        final double penetration;
        final double contactX;
        final double contactZ;
        final BlockPos blockPos;
        final BlockState blockState;

        BlockCollisionManifold(double normalX, double normalZ, double penetration,
                               double contactX, double contactZ, BlockPos blockPos, BlockState blockState) {
            this.normalX = normalX;
            this.normalZ = normalZ;
            this.penetration = penetration;
            this.contactX = contactX;
            this.contactZ = contactZ;
            this.blockPos = blockPos;
            this.blockState = blockState;
        }
    }

    /**
     * The normal is a unit vector from the first car towards the second. Penetration is in blocks
     * along that normal.
     */
    private static final class CarCollisionManifold {
        final double normalX;
        final double normalZ;
        final double penetration;
        final double contactX;
        final double contactZ;

        CarCollisionManifold(double normalX, double normalZ, double penetration, double contactX, double contactZ) {
            this.normalX = normalX;
            this.normalZ = normalZ;
            this.penetration = penetration;
            this.contactX = contactX;
            this.contactZ = contactZ;
        }
    }

    private void ramEntities() {
        if (m_9236_().f_46443_) return;
        double speedMs = physicsHorizontalSpeedMs();
        // Ramming only happens above 6 m/s. At 20 m/s, a target takes 10 damage and gets a
        // vertical push of 0.12 + 20 * 0.012 = 0.36.
        if (speedMs < 6.0) return;

        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ =  Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        Vec3 vel = this.m_20184_();

        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82377_(5.0, 1.0, 5.0),
                e -> !m_20363_(e) && e.m_20202_() != this)) {
            double dx = target.m_20185_() - m_20185_();
            double dz = target.m_20189_() - m_20189_();
            double fwd = dx * fX + dz * fZ;
            double lat = dx * rX + dz * rZ;
            // Only targets within 4.97 blocks forward or back, 2.05 to either side and 2 blocks
            // vertically are hit.
            if (fwd < -4.970000000000001 || fwd > 4.970000000000001) continue;
            if (Math.abs(lat) > 2.05)      continue;
            if (Math.abs(target.m_20186_() - m_20186_()) > 2.0) continue;
            target.m_6469_(m_269291_().m_269264_(), (float)(speedMs * 0.5));
            target.m_5997_(vel.f_82479_ * 0.8, 0.12 + speedMs * 0.012, vel.f_82481_ * 0.8);
        }
    }

    // ── Tire smoke ────────────────────────────────────────────────────────────
    /**
     * Spawns smoke particles at the wheels while the tires slip with ground contact and the car
     * is moving. The rear wheels smoke first; the front pair joins in at higher slip.
     */
    private void spawnTireSmoke() {
        if (slipFactor < 0.30f) return;
        if (!hasWheelGroundContact()) return;
        Vec3 vel   = this.m_20184_();
        if (vel.m_165924_() * 20.0 < 3.0) return;   // car must actually be moving

        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ =  Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);

        // Slip from 0.30 to 1.0 maps to a strength from 0 to 1. The front wheels join at strength
        // 0.5, which is slip 0.65. Above strength 0.6 (slip 0.72), each wheel has a 25% chance of
        // an extra particle.
        float strength = (slipFactor - 0.30f) / 0.70f;
        // Rear wheels first, then the front pair.
        double[][] wheels = {{-1.56, -0.81}, {-1.56, 0.81}, {1.84, -0.81}, {1.84, 0.81}};
        for (int wi = 0; wi < wheels.length; wi++) {
            // Indices 0 and 1 must stay the rear wheels for this gate to skip only the front pair.
            if (wi >= 2 && strength < 0.50f) continue;
            double[] wp = wheels[wi];
            double wx = this.m_20185_() + wp[0] * fX + wp[1] * rX;
            double wz = this.m_20189_() + wp[0] * fZ + wp[1] * rZ;
            // Particles per wheel run from 1 at low strength up to 4 at full strength, including
            // the random extra of 0 or 1.
            int count = 1 + (int)(strength * 2.0f) + f_19796_.m_188503_(2);

            for (int i = 0; i < count; i++) {
                m_9236_().m_7106_(ParticleTypes.f_123755_,
                    wx + (f_19796_.m_188500_() - 0.5) * 0.5,
                    this.m_20186_() + 0.15 + f_19796_.m_188500_() * 0.15,
                    wz + (f_19796_.m_188500_() - 0.5) * 0.5,
                    vel.f_82479_ * 0.4 + (f_19796_.m_188500_() - 0.5) * 0.08,
                    0.02 + f_19796_.m_188500_() * 0.05,
                    vel.f_82481_ * 0.4 + (f_19796_.m_188500_() - 0.5) * 0.08);
            }
            if (strength > 0.60f && f_19796_.m_188501_() < 0.25f)
                m_9236_().m_7106_(ParticleTypes.f_123777_,
                    wx, this.m_20186_() + 0.20, wz,
                    vel.f_82479_ * 0.25, 0.07, vel.f_82481_ * 0.25);
        }
    }
    private void advanceWheelRotation(double forwardDist) {
        // Each block of forward travel turns the wheels 159.155 degrees. The minus sign makes
        // forward travel decrease the angle. Rear wheels spin faster by 1 + 2.5 * wheelSpin, so
        // wheelSpin 0.4 doubles their rate.
        wheelRotation     -= (float) (forwardDist * 159.155);
        rearWheelRotation -= (float) (forwardDist * 159.155 * (1.0 + 2.5 * wheelSpin));
        // The angle is wrapped to keep float precision, and the same multiple of 360 is taken from
        // the previous value so the lerp between them does not jump. Example: 36,100 minus
        // floor(100.28) * 360 = 36,000 leaves 100.
        if (Math.abs(wheelRotation) > 36_000.0f) {
            float w = (float)(Math.floor(wheelRotation / 360.0) * 360.0);
            wheelRotation -= w; wheelRotationO -= w;
        }
        if (Math.abs(rearWheelRotation) > 36_000.0f) {
            float w = (float)(Math.floor(rearWheelRotation / 360.0) * 360.0);
            rearWheelRotation -= w; rearWheelRotationO -= w;
        }
    }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // m_20275_ is compared with 144, so a jump beyond 12 blocks snaps instead of
        // interpolating. Zeroing the stored velocity keeps the jump from being read as motion.
        if (teleport || m_20275_(x, y, z) > 144.0) {
            lerpSteps = 0;
            m_6034_(x, y, z);
            m_146922_(yRot); m_5618_(yRot); m_5616_(yRot);
            physicsVelocityX = physicsVelocityY = physicsVelocityZ = 0;
            updateHullParts();
        } else {
            lerpTargetX    = x;
            lerpTargetY    = y;
            lerpTargetZ    = z;
            lerpTargetYRot = yRot;
            lerpSteps      = 2;
        }
    }

    @Override
    public void m_6001_(double x, double y, double z) {
        if (m_9236_().f_46443_ && m_6109_()) return;
        physicsVelocityX = x;
        physicsVelocityY = y;
        physicsVelocityZ = z;
        super.m_6001_(x, y, z);
    }

    /**
     * Advances the interpolation one tick and mirrors the cosmetic animation from synced server data.
     */
    private void tickRemoteView() {
        if (lerpSteps > 0) {
            // Dividing by the remaining steps before the decrement makes the divisor 2 and then 1.
            // The first tick covers half the gap and the second lands exactly on the target.
            double nx = m_20185_() + (lerpTargetX - m_20185_()) / lerpSteps;
            double ny = m_20186_() + (lerpTargetY - m_20186_()) / lerpSteps;
            double nz = m_20189_() + (lerpTargetZ - m_20189_()) / lerpSteps;
            float  ny2 = m_146908_()  + Mth.m_14177_((float) lerpTargetYRot - m_146908_()) / lerpSteps;
            lerpSteps--;
            m_6034_(nx, ny, nz);
            m_146922_(ny2); m_5618_(ny2); m_5616_(ny2);
        }

        // Mirror synced cosmetic values onto the client fields
        steerAngle  = this.f_19804_.m_135370_(DATA_VIS_STEER_ANGLE);
        bodyRoll    = this.f_19804_.m_135370_(DATA_VIS_BODY_ROLL);
        bodyPitch   = this.f_19804_.m_135370_(DATA_VIS_BODY_PITCH);
        wheelSpin   = this.f_19804_.m_135370_(DATA_VIS_WHEEL_SPIN);
        slipFactor  = this.f_19804_.m_135370_(DATA_VIS_SLIP_FACTOR);

        spawnTireSmoke();

        // Velocity and wheel spin follow from the interpolated movement of this tick.
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        physicsVelocityX = dx;
        physicsVelocityY = m_20186_() - f_19855_;
        physicsVelocityZ = dz;
        this.m_20334_(physicsVelocityX, physicsVelocityY, physicsVelocityZ);

        double[] fwd  = facingVector(m_146908_());
        // Project the horizontal travel onto the car's forward axis.
        double distForward = dx * fwd[0] + dz * fwd[1];
        advanceWheelRotation(distForward);

        updateHullParts();
    }

    private SurfaceContact sampleWheelSurface(double forward, double right) {
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        double wx = m_20185_() + forward * fX + right * rX;
        double wz = m_20189_() + forward * fZ + right * rZ;
        return TrackSurfaces.sample(m_9236_(), wx, m_20186_(), wz);
    }

    private boolean hasWheelGroundContact() {
        // When this check already holds, the wheel probes are skipped.
        if (m_20096_()) return true;
        // Otherwise probe beneath each of the four wheels.
        return wheelHasGroundContact( 1.84, -0.81) || wheelHasGroundContact( 1.84,  0.81) ||
               wheelHasGroundContact(-1.56, -0.81) || wheelHasGroundContact(-1.56,  0.81);
    }

    private boolean wheelHasGroundContact(double forward, double right) {
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        double wx = m_20185_() + forward * fX + right * rX;
        double wz = m_20189_() + forward * fZ + right * rZ;
        // Collision shapes at a few short depths below the tire, or any non-air block there.
        return hasCollisionAt(wx, m_20186_() - 0.020, wz)
                || hasCollisionAt(wx, m_20186_() - 0.080, wz)
                || hasCollisionAt(wx, m_20186_() - 0.120, wz)
                || hasCollisionAt(wx, m_20186_() - 0.350, wz)
                || hasSurfaceAt(wx, m_20186_(), wz);
    }

    private boolean hasCollisionAt(double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        BlockState state = m_9236_().m_8055_(pos);
        return !state.m_60812_(m_9236_(), pos).m_83281_();
    }

    private boolean hasSurfaceAt(double x, double y, double z) {
        double[] sampleY = {y, y - 0.05, y - 0.12, y - 0.35};
        for (double sy : sampleY) {
            BlockState state = m_9236_().m_8055_(BlockPos.m_274561_(x, sy, z));
            if (!state.m_60795_()) return true;
        }
        return false;
    }

    // ── Lap timer / pit stop detectors ───────────────────────────────────────
    private void detectLapTimerBlocksUnderCar(double fromX, double fromZ, double toX, double toZ) {
        if (m_9236_().f_46443_ && !m_6109_()) return;

        // Sample the travelled path at several body points, in up to 32 steps of about 0.25 blocks.
        double dx = toX - fromX, dz = toZ - fromZ;
        // Samples are spaced about 0.25 blocks apart, with at most 32 steps. 1 block of travel
        // gives 4 steps, and 16 blocks gives 32 steps of 0.5. Zero travel still gives 1 step,
        // sampling the same point twice.
        int steps = Math.max(1, Math.min(32, (int) Math.ceil(Math.hypot(dx, dz) / 0.25)));
        boolean touchingLapTimer = false;
        boolean touchingPitStop  = false;
        boolean touchingPitStopLine = false;
        boolean touchingPitStopExit = false;
        // The loop includes both ends, so the start and end positions are always sampled.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = fromX + dx * t;
            double z = fromZ + dz * t;
            TrackMarkerTouch fl = detectTrackMarkerAtBodyPoint(x, z,  1.84, -0.81);
            TrackMarkerTouch fr = detectTrackMarkerAtBodyPoint(x, z,  1.84,  0.81);
            TrackMarkerTouch c  = detectTrackMarkerAtBodyPoint(x, z,  0.00,  0.00);
            TrackMarkerTouch rl = detectTrackMarkerAtBodyPoint(x, z, -1.56, -0.81);
            TrackMarkerTouch rr = detectTrackMarkerAtBodyPoint(x, z, -1.56,  0.81);
            TrackMarkerTouch rc = detectTrackMarkerAtBodyPoint(x, z, -1.56,  0.00);
            // A marker counts if any of the six body points touches it at any sample position.
            touchingLapTimer |= fl.lapTimer() || fr.lapTimer() || c.lapTimer()
                    || rl.lapTimer() || rr.lapTimer() || rc.lapTimer();
            touchingPitStop  |= fl.pitStop()  || fr.pitStop()  || c.pitStop()
                    || rl.pitStop() || rr.pitStop() || rc.pitStop();
            touchingPitStopLine |= fl.pitStopLine() || fr.pitStopLine() || c.pitStopLine()
                    || rl.pitStopLine() || rr.pitStopLine() || rc.pitStopLine();
            touchingPitStopExit |= fl.pitStopExit() || fr.pitStopExit() || c.pitStopExit()
                    || rl.pitStopExit() || rr.pitStopExit() || rc.pitStopExit();
        }
        // Touch flags are only cleared here, never set. A flag stays set while any sample on the
        // path still touches.
        if (!touchingLapTimer) {
            lapTimerTouchingDetector = false;
        }
        if (!touchingPitStopLine) {
            pitStopLineTouchingDetector = false;
        }
        if (!touchingPitStopExit) {
            pitStopExitTouchingDetector = false;
        }
        if (!touchingPitStop) {
            long currentTick = m_9236_().m_46467_();
            // Clearing the pit stop state is debounced. It needs more than 10 ticks without
            // contact and isOverPitStop() false. Brief gaps between samples then do not end the
            // visit and re-allow service.
            if (currentTick - pitStopLastContactGameTime > 10L
                    && !isOverPitStop()) {
                pitStopTouchingDetector = false;
                pitStopServicedThisVisit = false;
                if (!m_9236_().f_46443_) {
                    f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, false);
                }
                // Resetting to the sentinel makes any later lock comparison treat the lock as long
                // expired.
                pitStopServiceLockUntilGameTime = Long.MIN_VALUE / 2;
            }
        }
    }
}
