package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.FormulaConfig;
import java.util.HashSet;
import java.util.Set;
import java.util.function.DoublePredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import software.bernie.geckolib.animatable.GeoEntity;

public class FormulaCarEntity extends Entity implements GeoEntity {
    private boolean debugHullHit;
    private double debugHullFreeFraction = 1.0;
    private double debugHullImpactMs;
    private String debugHullBlock = "none";
    private double physicsVelocityX;
    private double physicsVelocityY;
    private double physicsVelocityZ;

    private static final class CarSegmentFrame {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;

        /**
         * At yaw 0, forward is (0, 1) and right is (-1, 0).
         */
        CarSegmentFrame(double x, double z, float yaw) {
            double yawRad = Math.toRadians(yaw);
            this.x = x;
            this.z = z;
            this.fX = -Math.sin(yawRad);
            this.fZ = Math.cos(yawRad);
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

        CarSegmentBox(double x, double z, double fX, double fZ, double rX, double rZ, double halfLength, double halfWidth) {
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

        BlockCollisionManifold(double normalX, double normalZ, double penetration, double contactX, double contactZ, BlockPos blockPos, BlockState blockState) {
            this.normalX = normalX;
            this.normalZ = normalZ;
            this.penetration = penetration;
            this.contactX = contactX;
            this.contactZ = contactZ;
            this.blockPos = blockPos;
            this.blockState = blockState;
        }
    }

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

    private boolean resolveHullBlockCollisionIteration(boolean grounded) {
        Vec3 vel = this.m_20184_();
        // Horizontal speed under 0.001 blocks per tick is ignored.
        if (vel.f_82479_ * vel.f_82479_ + vel.f_82481_ * vel.f_82481_ < 1.0E-6) {
            return false;
        }

        double travel = vel.m_165924_();
        double contactFraction = sweptCollisionContactFraction(travel, fraction -> blockHullCollisionManifold(
            this.m_20185_() + vel.f_82479_ * fraction,
            hullSweepY(vel, fraction, grounded),
            this.m_20189_() + vel.f_82481_ * fraction,
            this.m_146908_()) != null);

        if (contactFraction >= 1.0) {
            return false;
        }

        double skinFraction = sweepSkinFraction(travel);
        double freeFrac = Math.max(0.0, contactFraction - skinFraction);
        BlockCollisionManifold hit = blockHullCollisionManifold(
            this.m_20185_() + vel.f_82479_ * contactFraction,
            hullSweepY(vel, contactFraction, grounded),
            this.m_20189_() + vel.f_82481_ * contactFraction,
            this.m_146908_());
        if (hit == null) {
            // Retries 1e-4 further along the move, never past its end.
            double probeFraction = Math.min(1.0, contactFraction + 0.0001);
            hit = blockHullCollisionManifold(
                this.m_20185_() + vel.f_82479_ * probeFraction,
                hullSweepY(vel, probeFraction, grounded),
                this.m_20189_() + vel.f_82481_ * probeFraction,
                this.m_146908_());
        }
        if (hit == null) {
            return false;
        }

        // n points against the manifold normal, so a negative vn means moving into the block.
        // Moving away or parallel gets no response.
        Vec3 n = new Vec3(-hit.normalX, 0.0, -hit.normalZ);
        double vn = vel.m_82526_(n);
        if (vn >= 0.0) {
            return false;
        }

        // The free part of this tick keeps the original velocity and the rest takes the slide
        // velocity. For example, freeFrac 0.3 gives 30% original and 70% slide.
        double contact = 1.0 - freeFrac;
        double impactMs = (-vn) * 20.0;
        double horizontalSpeed = Math.max(1.0E-6, vel.m_165924_());
        double frontal = clamp01((-vn) / horizontalSpeed);
        // There is no bounce below a 4 m/s impact, rising to full at 16 m/s. A head-on hit at 10
        // m/s gives restitution 0.18 * 0.5 = 0.09.
        double highSpeedImpact = clamp01((impactMs - 4.0) / 12.0);
        double restitution = 0.18 * highSpeedImpact * Math.sqrt(frontal);
        // The loss runs from 0.02 when grazing to 0.54 head-on, so the 0.65 cap is never reached.
        double tangentLoss = Math.min(0.65, 0.02 + 0.52 * frontal * frontal);
        Vec3 tangent = vel.m_82546_(n.m_82490_(vn));
        Vec3 rebound = n.m_82490_(-vn * restitution);
        double slideX = tangent.f_82479_ * (1.0 - tangentLoss) + rebound.f_82479_;
        double slideZ = tangent.f_82481_ * (1.0 - tangentLoss) + rebound.f_82481_;
        double wallMassKg = collisionMassKg();
        // Velocity change per tick times 20 gives m/s, and times mass gives N·s, scaled by the
        // part of the tick spent in contact.
        double wallImpulseNsX = (slideX - vel.f_82479_) * contact * wallMassKg * 20.0;
        double wallImpulseNsZ = (slideZ - vel.f_82481_) * contact * wallMassKg * 20.0;

        this.m_20334_(
            vel.f_82479_ * freeFrac + slideX * contact,
            vel.f_82480_,
            vel.f_82481_ * freeFrac + slideZ * contact);
        this.debugHullHit = true;
        this.debugHullFreeFraction = freeFrac;
        this.debugHullImpactMs = impactMs;
        BlockState bestBlockState = hit.blockState;
        BlockPos bestBlockPos = hit.blockPos;
        if (bestBlockState != null) {
            this.debugHullBlock = BuiltInRegistries.f_256975_.m_7981_(bestBlockState.m_60734_()).toString();
        } else if (bestBlockPos != null) {
            this.debugHullBlock = bestBlockPos.m_123344_();
        }

        applyCollisionYawKick(this, hit.contactX, hit.contactZ, wallImpulseNsX, wallImpulseNsZ);
        return true;
    }

    private double hullSweepY(Vec3 velocity, double fraction, boolean grounded) {
        // When grounded, downward velocity is ignored so the probe band is not lowered toward the
        // ground during the sweep.
        double verticalSweep = grounded ? Math.max(0.0, velocity.f_82480_) : velocity.f_82480_;
        return m_20186_() + verticalSweep * fraction;
    }

    /**
     * Only true for a step up of at most about one block with no hull hit this tick, when the
     * horizontal move came out shorter than requested and the hull is free at the new position.
     */
    private boolean shouldPreserveSpeedAfterStep(Vec3 requestedMove, double movedX, double movedY, double movedZ) {
        if (this.debugHullHit) {
            return false;
        }
        if (movedY <= 1.0E-3 || movedY > 1.001) {
            return false;
        }

        double requestedHorizontal = requestedMove.m_165924_();
        double movedHorizontal = Math.hypot(movedX, movedZ);
        if (requestedHorizontal <= movedHorizontal + 1.0E-4) {
            return false;
        }

        return blockHullCollisionManifold(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_()) == null;
    }

    private void collideWithOtherCars() {
        boolean clientPrediction = this.m_9236_().f_46443_;
        if (clientPrediction && !this.m_6109_()) {
            return;
        }

        Set<Integer> velocityResolvedCars = new HashSet<>();
        for (int solverIteration = 0; solverIteration < 3; solverIteration++) {
            // The search box grows with this tick's largest horizontal speed so fast cars are not
            // missed.
            double sweepReach = Math.max(this.m_20184_().m_165924_(), Math.hypot(this.physicsVelocityX, this.physicsVelocityZ));
            AABB search = this.m_20191_().m_82377_(12.0 + sweepReach, 2.0, 12.0 + sweepReach);
            for (FormulaCarEntity other : this.m_9236_().m_6443_(FormulaCarEntity.class, search, car -> car != this && !car.m_213877_())) {
                // Cars more than 2.5 blocks apart vertically never interact.
                if (Math.abs(other.m_20186_() - this.m_20186_()) > 2.5) {
                    continue;
                }
                // The server resolves each pair once, from the lower-id car, because that branch
                // changes both cars. The client only moves itself.
                if (!clientPrediction && this.m_19879_() > other.m_19879_()) {
                    continue;
                }

                CarCollisionManifold current = carHullCollisionManifold(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), other, other.m_20185_(), other.m_20189_(), other.m_146908_());
                Vec3 thisVel = collisionVelocity(this);
                Vec3 otherVel = collisionVelocity(other);
                // Keeps the velocities from before the safe-fraction limit so the impulse reflects
                // the real approach speed.
                Vec3 impactThisVel = thisVel;
                Vec3 impactOtherVel = otherVel;
                if (current != null) {
                    if (clientPrediction) {
                        separateThisFromCollision(this, current, thisVel);
                    } else {
                        separateOverlappingCars(this, other, current, thisVel, otherVel);
                    }
                    // Re-measures after the push-out so the checks below see the corrected
                    // positions.
                    current = carHullCollisionManifold(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), other, other.m_20185_(), other.m_20189_(), other.m_146908_());
                }

                CarCollisionManifold predicted = carHullCollisionManifold(
                    this, this.m_20185_() + thisVel.f_82479_, this.m_20189_() + thisVel.f_82481_, this.m_146908_(),
                    other, other.m_20185_() + otherVel.f_82479_, other.m_20189_() + otherVel.f_82481_, other.m_146908_());
                CarCollisionManifold hit = current;
                String hitSource = "overlap";
                if (hit == null && predicted != null) {
                    // When the cars are not overlapping now but would be after this tick, only
                    // this car's velocity is shortened to stop short.
                    double safeFraction = carCollisionSafeMoveFraction(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), thisVel, other, other.m_20185_(), other.m_20189_(), other.m_146908_(), otherVel);
                    if (safeFraction < 1.0) {
                        limitCarMovementToFraction(this, safeFraction);
                        thisVel = this.m_20184_();
                    }
                    hit = predicted;
                    hitSource = "predicted";
                }
                // Impulse is applied only in the first solver pass and at most once per other car;
                // later passes only separate and limit motion.
                if (hit == null || solverIteration > 0 || !velocityResolvedCars.add(other.m_19879_())) {
                    continue;
                }

                double relVx = impactThisVel.f_82479_ - impactOtherVel.f_82479_;
                double relVz = impactThisVel.f_82481_ - impactOtherVel.f_82481_;
                double closingBt = relVx * hit.normalX + relVz * hit.normalZ;
                // Below 0.0225 blocks per tick (0.45 m/s) of closing speed, no impulse is applied.
                if (closingBt < 0.0225) {
                    continue;
                }

                double relSpeedBt = Math.hypot(relVx, relVz);
                double frontal = relSpeedBt > 1.0E-6 ? clamp01(closingBt / relSpeedBt) : 1.0;
                // Smoothstep of frontal. Linear impulse scales from 35% when grazing to 100%
                // head-on.
                double frontalSmooth = frontal * frontal * (3.0 - 2.0 * frontal);
                double linearImpulseScale = 0.35 + 0.65 * frontalSmooth;
                double glancing = 1.0 - frontal;
                double yawSpeedFactor = clamp01((relSpeedBt * 20.0 - 4.0) / 12.0);
                // Glancing hits above 16 m/s relative speed get up to 2.4 times the yaw impulse,
                // with no boost below 4 m/s.
                double yawImpulseScale = 1.0 + 1.4 * glancing * yawSpeedFactor;

                double thisMassKg = collisionMassKg();
                double otherMassKg = other.collisionMassKg();
                // Normal impulse is (1+e)·v / (1/ma + 1/mb). At 798 kg each, closing 0.5 per tick
                // (e 0.28) and head-on, each car's velocity changes by 0.32 per tick along the
                // normal.
                double impulse = (1.0 + carCollisionRestitution(closingBt)) * closingBt * linearImpulseScale / (1.0 / thisMassKg + 1.0 / otherMassKg);
                // The normal points from this car toward the other, so this car is pushed back and
                // the other forward.
                double thisDeltaX = -hit.normalX * impulse / thisMassKg;
                double thisDeltaZ = -hit.normalZ * impulse / thisMassKg;
                double otherDeltaX = hit.normalX * impulse / otherMassKg;
                double otherDeltaZ = hit.normalZ * impulse / otherMassKg;
                double impulseNsX = hit.normalX * impulse * 20.0;
                double impulseNsZ = hit.normalZ * impulse * 20.0;
                double yawImpulseNsX = impulseNsX * yawImpulseScale;
                double yawImpulseNsZ = impulseNsZ * yawImpulseScale;

                double thisSpeedBeforeMs = physicsHorizontalSpeedMs();
                double otherSpeedBeforeMs = other.physicsHorizontalSpeedMs();
                applyCollisionVelocityDelta(this, thisDeltaX, thisDeltaZ);
                this.recordCarCollisionDebug(other, closingBt, impulseNsX, impulseNsZ, thisDeltaX, thisDeltaZ, otherDeltaX, otherDeltaZ, frontal, yawImpulseScale, hitSource, thisSpeedBeforeMs);
                applyCollisionYawKick(this, hit.contactX, hit.contactZ, -yawImpulseNsX, -yawImpulseNsZ);

                if (!clientPrediction) {
                    applyCollisionVelocityDelta(other, otherDeltaX, otherDeltaZ);
                    other.recordCarCollisionDebug(this, closingBt, impulseNsX, impulseNsZ, otherDeltaX, otherDeltaZ, thisDeltaX, thisDeltaZ, frontal, yawImpulseScale, hitSource, otherSpeedBeforeMs);
                    // The other car is also displaced by 45% of its velocity change, at most 0.65
                    // blocks.
                    moveCarByCollisionTransfer(other, otherDeltaX, otherDeltaZ);
                    applyCollisionYawKick(other, hit.contactX, hit.contactZ, yawImpulseNsX, yawImpulseNsZ);
                }
            }
        }
    }

    /**
     * Falls back to 798 kg when reading the config throws IllegalStateException.
     */
    private double collisionMassKg() {
        try {
            return FormulaConfig.CAR_COLLISION_MASS_KG.get();
        } catch (IllegalStateException ignored) {
            return 798.0;
        }
    }

    /**
     * Moment of inertia of a solid 9.14 by 3.3 rectangle: m(L²+W²)/12, about 6280 kg·m² at 798 kg.
     */
    private double collisionYawMomentOfInertiaKgM2() {
        double length = 9.14;
        double width = 3.3;
        return collisionMassKg() * (length * length + width * width) / 12.0;
    }

    /**
     * Restitution is 0.06 at 2 m/s closing or less, rising smoothly to 0.28 at 10 m/s or more.
     */
    private static double carCollisionRestitution(double closingBt) {
        double closingMs = Math.max(0.0, closingBt) * 20.0;
        double t = clamp01((closingMs - 2.0) / 8.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        return 0.06 + 0.22000000000000003 * smooth;
    }

    /**
     * Uses whichever of the motion vector and the physics velocity has the larger horizontal
     * magnitude. A tie goes to the motion vector.
     */
    private static Vec3 collisionVelocity(FormulaCarEntity car) {
        Vec3 delta = car.m_20184_();
        double deltaSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        double physicsSq = car.physicsVelocityX * car.physicsVelocityX + car.physicsVelocityZ * car.physicsVelocityZ;
        if (deltaSq >= physicsSq) {
            return delta;
        }
        return new Vec3(car.physicsVelocityX, car.physicsVelocityY, car.physicsVelocityZ);
    }

    private BlockCollisionManifold blockHullCollisionManifold(double x, double y, double z, float yaw) {
        CarSegmentFrame frame = new CarSegmentFrame(x, z, yaw);
        CarSegmentBox[] carBoxes = carCollisionBoxes(frame);
        // About 5.06 blocks, covering the hull's longest half-diagonal.
        double collisionRadius = Math.hypot(
            Math.max(Math.abs(4.57), Math.abs(-4.57)) + 0.16,
            1.8099999999999998);
        // Only shapes reaching between 1.001 and 1.55 above y count. A full block at floor level
        // tops out at y+1 and is skipped.
        double bandMinY = y + 1.001;
        double bandMaxY = y + 1.55;
        int minX = (int)Math.floor(x - collisionRadius) - 1;
        int maxX = (int)Math.ceil(x + collisionRadius) + 1;
        // Starts one block lower so shapes taller than a full block can reach up into the band.
        int minY = (int)Math.floor(bandMinY) - 1;
        int maxY = (int)Math.ceil(bandMaxY);
        int minZ = (int)Math.floor(z - collisionRadius) - 1;
        int maxZ = (int)Math.ceil(z + collisionRadius) + 1;
        BlockCollisionManifold best = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = this.m_9236_().m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    for (AABB localBox : shape.m_83299_()) {
                        double boxMinY = by + localBox.f_82289_;
                        double boxMaxY = by + localBox.f_82292_;
                        if (boxMaxY <= bandMinY || boxMinY >= bandMaxY) {
                            continue;
                        }
                        double boxMinX = bx + localBox.f_82288_;
                        double boxMaxX = bx + localBox.f_82291_;
                        double boxMinZ = bz + localBox.f_82290_;
                        double boxMaxZ = bz + localBox.f_82293_;
                        // Block boxes are axis-aligned: forward is +X and right is +Z.
                        CarSegmentBox blockBox = new CarSegmentBox(
                            (boxMinX + boxMaxX) * 0.5,
                            (boxMinZ + boxMaxZ) * 0.5,
                            1.0, 0.0,
                            0.0, 1.0,
                            (boxMaxX - boxMinX) * 0.5,
                            (boxMaxZ - boxMinZ) * 0.5);
                        for (CarSegmentBox carBox : carBoxes) {
                            CarCollisionManifold hit = segmentCollisionManifold(carBox, blockBox);
                            // Keeps the contact with the smallest penetration among all overlaps.
                            if (hit != null && (best == null || hit.penetration < best.penetration)) {
                                best = new BlockCollisionManifold(hit.normalX, hit.normalZ, hit.penetration, hit.contactX, hit.contactZ, pos.m_7949_(), state);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    private static double carCollisionSafeMoveFraction(FormulaCarEntity a, double ax, double az, float ayaw, Vec3 aVel, FormulaCarEntity b, double bx, double bz, float byaw, Vec3 bVel) {
        double relativeMove = Math.hypot(aVel.f_82479_ - bVel.f_82479_, aVel.f_82481_ - bVel.f_82481_);
        double contactFraction = sweptCollisionContactFraction(relativeMove, fraction -> carHullCollisionManifold(
            a, ax + aVel.f_82479_ * fraction, az + aVel.f_82481_ * fraction, ayaw,
            b, bx + bVel.f_82479_ * fraction, bz + bVel.f_82481_ * fraction, byaw) != null);
        if (contactFraction >= 1.0) {
            return 1.0;
        }
        return Math.max(0.0, contactFraction - sweepSkinFraction(relativeMove));
    }

    /**
     * Returns the first fraction of the move at which the probe reports overlap, or 1.0 if none.
     * Returns 0 when already overlapping at the start. Substeps are at most 0.35 blocks long,
     * capped at 64. A 1.0-block move uses 3 substeps, and 9 halvings refine the hit to 1/1536 of
     * the move.
     */
    private static double sweptCollisionContactFraction(double moveDistance, DoublePredicate probe) {
        if (probe.test(0.0)) {
            return 0.0;
        }
        int substeps = Math.max(1, Math.min(64, (int)Math.ceil(moveDistance / 0.35)));
        double low = 0.0;
        for (int step = 1; step <= substeps; step++) {
            double high = (double) step / substeps;
            if (!probe.test(high)) {
                low = high;
                continue;
            }
            // Keeps low free and high overlapping, and returns high, so the result is a fraction
            // that collides, not one that is free.
            for (int i = 0; i < 9; i++) {
                double mid = (low + high) * 0.5;
                if (probe.test(mid)) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            return high;
        }
        return 1.0;
    }

    /**
     * Converts a 0.08-block gap into a fraction of the move, capped at 0.25. A 0.4 move gives 0.2,
     * a 0.2 move gives 0.25, and a zero move gives 0.
     */
    private static double sweepSkinFraction(double moveDistance) {
        return moveDistance > 1.0E-6 ? Math.min(0.25, 0.08 / moveDistance) : 0.0;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scales only the horizontal motion; vertical motion is kept.
     */
    private static void limitCarMovementToFraction(FormulaCarEntity car, double fraction) {
        Vec3 delta = car.m_20184_();
        car.m_20334_(delta.f_82479_ * fraction, delta.f_82480_, delta.f_82481_ * fraction);
    }

    private static void separateThisFromCollision(FormulaCarEntity car, CarCollisionManifold hit, Vec3 velocity) {
        // Leaves 0.025 of overlap, overshoots by 5%, and moves at most 1.8 blocks per call. A
        // penetration of 0.5 gives a push of about 0.499.
        double correction = Math.max(0.0, hit.penetration - 0.025) * 1.05;
        correction = Math.min(1.8, correction);
        if (correction <= 1.0E-6) {
            return;
        }

        double into = velocity.f_82479_ * hit.normalX + velocity.f_82481_ * hit.normalZ;
        // The full push applies when moving into the other car, and half otherwise.
        double share = into > 1.0E-6 ? 1.0 : 0.5;
        car.m_6034_(
            car.m_20185_() - hit.normalX * correction * share,
            car.m_20186_(),
            car.m_20189_() - hit.normalZ * correction * share);
        car.updateHullParts();
    }

    private static void separateOverlappingCars(FormulaCarEntity a, FormulaCarEntity b, CarCollisionManifold hit, Vec3 aVel, Vec3 bVel) {
        double correction = Math.max(0.0, hit.penetration - 0.025) * 1.05;
        correction = Math.min(1.8, correction);
        if (correction <= 1.0E-6) {
            return;
        }

        double aInto = Math.max(0.0, aVel.f_82479_ * hit.normalX + aVel.f_82481_ * hit.normalZ);
        double bInto = Math.max(0.0, -(bVel.f_82479_ * hit.normalX + bVel.f_82481_ * hit.normalZ));
        double totalInto = aInto + bInto;
        // Splits the push by how fast each car moves into the other, 50/50 when neither does.
        double aShare = totalInto > 1.0E-6 ? aInto / totalInto : 0.5;
        double bShare = totalInto > 1.0E-6 ? bInto / totalInto : 0.5;

        a.m_6034_(a.m_20185_() - hit.normalX * correction * aShare, a.m_20186_(), a.m_20189_() - hit.normalZ * correction * aShare);
        b.m_6034_(b.m_20185_() + hit.normalX * correction * bShare, b.m_20186_(), b.m_20189_() + hit.normalZ * correction * bShare);
        a.updateHullParts();
        b.updateHullParts();
    }

    /**
     * Changes both the physics velocity and the motion vector so collisionVelocity sees the change
     * either way.
     */
    private static void applyCollisionVelocityDelta(FormulaCarEntity car, double deltaX, double deltaZ) {
        car.physicsVelocityX += deltaX;
        car.physicsVelocityZ += deltaZ;
        Vec3 delta = car.m_20184_();
        car.m_20334_(delta.f_82479_ + deltaX, delta.f_82480_, delta.f_82481_ + deltaZ);
        car.f_19812_ = true;
    }

    private static void moveCarByCollisionTransfer(FormulaCarEntity car, double deltaX, double deltaZ) {
        double moveX = deltaX * 0.45;
        double moveZ = deltaZ * 0.45;
        double moveLen = Math.hypot(moveX, moveZ);
        if (moveLen <= 1.0E-6) {
            return;
        }
        if (moveLen > 0.65) {
            double scale = 0.65 / moveLen;
            moveX *= scale;
            moveZ *= scale;
        }
        car.m_6478_(MoverType.SELF, new Vec3(moveX, 0.0, moveZ));
        car.updateHullParts();
    }

}
