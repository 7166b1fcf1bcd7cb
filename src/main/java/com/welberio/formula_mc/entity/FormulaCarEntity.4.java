package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.FormulaConfig;
import com.welberio.formula_mc.physics.CarInput;
import com.welberio.formula_mc.physics.CarPhysics;
import com.welberio.formula_mc.physics.TireCompound;
import com.mojang.logging.LogUtils;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;

public class FormulaCarEntity extends Entity implements GeoEntity {
    private static final EntityDataAccessor<Boolean> DATA_WET =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);

    private float bodyRoll = 0.0F;
    private float bodyPitch = 0.0F;

    private static final Logger TLM_LOG = LogUtils.getLogger();
    private final CarPhysics.Telemetry telemetry = new CarPhysics.Telemetry();
    private double debugRequestedKmh;
    private double debugHullKmh;
    private double debugMovedKmh;
    private boolean debugHullHit;
    private double debugHullFreeFraction = 1.0;
    private double debugHullImpactMs;
    private String debugHullBlock = "none";
    private boolean debugCarCollisionHit;
    private int debugCarCollisionOtherId = -1;
    private double debugCarCollisionClosingBt;
    private double debugCarCollisionImpulseNs;
    private double debugCarCollisionThisDeltaMs;
    private double debugCarCollisionOtherDeltaMs;
    private double debugCarCollisionFrontal;
    private double debugCarCollisionYawScale;
    private String debugCarCollisionSource = "none";
    private long debugCarCollisionGameTime = Long.MIN_VALUE;
    private int debugCarCollisionTraceTicks;
    private int debugCarCollisionTraceOtherId = -1;
    private double debugCarCollisionTraceBeforeMs;
    private double debugCarCollisionTraceAfterMs;
    private double debugCarCollisionTraceImpulseNs;
    private double debugCarCollisionTraceThisDeltaMs;
    private double debugCarCollisionTraceOtherDeltaMs;
    private String debugCarCollisionTraceSource = "none";
    private double physicsVelocityX;
    private double physicsVelocityZ;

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
            // Unit axes from yaw in degrees. At yaw 0, forward is (0, 1) and right is (-1, 0); at
            // yaw 90, forward is (-1, 0).
            this.fX = -Math.sin(yawRad);
            this.fZ = Math.cos(yawRad);
            this.rX = -Math.cos(yawRad);
            this.rZ = -Math.sin(yawRad);
        }
    }

    /**
     * Oriented rectangle in the XZ plane, described by its centre, forward and right unit axes,
     * and a half extent along each axis.
     */
    private static final class CarSegmentBox {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;
        final double halfLength;
        final double halfWidth;

        CarSegmentBox(double x, double z, double fX, double fZ, double rX, double rZ, double halfLength,
                double halfWidth) {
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

    /**
     * Moves by requestedMove, and when a grounded plain move looks blocked low down, retries as
     * lift, slide and lower, keeping the step only if it is accepted. Returns the displacement
     * from the start.
     */
    private MovementResult moveWithStepAssist(Vec3 requestedMove, boolean grounded, double startX, double startY,
            double startZ) {
        // Checked before moving, because it sweeps the car boxes from the start position along the
        // requested path.
        boolean lowStepObstacle = hasLowStepObstacleOnHullSweep(requestedMove, startX, startY, startZ);
        this.m_6478_(MoverType.SELF, requestedMove);
        MovementResult normalMove = this.movementFrom(startX, startY, startZ);
        if (!this.shouldRetryLowStep(requestedMove, normalMove, grounded, lowStepObstacle)) {
            return normalMove;
        }

        // Повтор со ступенькой: подъём на блок, сдвиг по горизонтали, затем опускание.
        this.m_6034_(startX, startY, startZ);
        // Lifts slightly over one block so that the top of a full block is cleared.
        this.m_6478_(MoverType.SELF, new Vec3(0.0, 1.001, 0.0));
        MovementResult liftMove = this.movementFrom(startX, startY, startZ);
        // If the lift got less than 0.999 of a block, something overhead blocks the step. The
        // position now holds the partial lift, so the entity is put back at the start and the
        // plain move is redone.
        if (liftMove.y < 0.999) {
            this.m_6034_(startX, startY, startZ);
            this.m_6478_(MoverType.SELF, requestedMove);
            return this.movementFrom(startX, startY, startZ);
        }

        this.m_6478_(MoverType.SELF, new Vec3(requestedMove.f_82479_, 0.0, requestedMove.f_82481_));
        // Lowers by the requested vertical amount minus the lift, which undoes the lift and keeps
        // the original vertical motion. For example, a lift of 1.001 with a requested y of -0.08
        // drops by 1.081.
        this.m_6478_(MoverType.SELF, new Vec3(0.0, requestedMove.f_82480_ - liftMove.y, 0.0));
        MovementResult stepMove = this.movementFrom(startX, startY, startZ);
        if (this.isBetterLowStep(stepMove, normalMove, lowStepObstacle)) {
            return stepMove;
        }

        // The entity now sits at the rejected step pose, so it is moved back and the plain move is
        // repeated to restore both position and collision flags.
        this.m_6034_(startX, startY, startZ);
        this.m_6478_(MoverType.SELF, requestedMove);
        return this.movementFrom(startX, startY, startZ);
    }

    private boolean shouldRetryLowStep(Vec3 requestedMove, MovementResult normalMove, boolean grounded,
            boolean lowStepObstacle) {
        // No step assist while airborne or while debugHullHit is set.
        if (!grounded || this.debugHullHit) {
            return false;
        }

        double requestedHorizontal = requestedMove.m_165924_();
        if (requestedHorizontal <= 1.0E-6) {
            return false;
        }

        // A move that already climbed more than 0.001 needs no step assist.
        if (normalMove.y > 1.0E-3) {
            return false;
        }

        // Retry when a low obstacle lay on the path, when f_19862_ (logged as H) is set, or when
        // under 75% of the horizontal move was made. For example, 0.3 moved of 0.5 requested is
        // below 0.375.
        return lowStepObstacle || this.f_19862_ || normalMove.horizontalDistance() < requestedHorizontal * 0.75;
    }

    private boolean isBetterLowStep(MovementResult stepMove, MovementResult normalMove, boolean lowStepObstacle) {
        // Accepted climbs are above 0.001 and at most 1.001 blocks, which is one block plus the
        // lift margin.
        if (stepMove.y <= 1.0E-3 || stepMove.y > 1.001) {
            return false;
        }

        // When a low obstacle was found, a step that only matches the plain move's progress is
        // accepted. Otherwise the step must gain more than 1e-4 blocks.
        double horizontalAllowance = lowStepObstacle ? -1.0E-4 : 1.0E-4;
        if (stepMove.horizontalDistance() <= normalMove.horizontalDistance() + horizontalAllowance) {
            return false;
        }

        // The step is rejected if the hull still overlaps a block at its end pose.
        return this.blockHullCollisionManifold(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.m_146908_()) == null;
    }

    private boolean hasLowStepObstacleOnHullSweep(Vec3 requestedMove, double startX, double startY,
            double startZ) {
        double travel = requestedMove.m_165924_();
        if (travel <= 1.0E-6) {
            return false;
        }

        // A contact fraction below 1.0 means the car touches a low obstacle somewhere along the
        // path. Samples keep startY and the current yaw, so only the horizontal part of the move
        // is swept.
        double contactFraction = sweptCollisionContactFraction(travel, fraction -> this.lowStepObstacleAt(
                startX + requestedMove.f_82479_ * fraction,
                startY,
                startZ + requestedMove.f_82481_ * fraction,
                this.m_146908_()));
        return contactFraction < 1.0;
    }

    private boolean lowStepObstacleAt(double x, double y, double z, float yaw) {
        CarSegmentFrame frame = new CarSegmentFrame(x, z, yaw);
        CarSegmentBox[] carBoxes = carCollisionBoxes(frame);
        // Bounding radius of the car boxes for the block scan: hypot(4.57 + 0.16, 1.81) ≈ 5.07
        // blocks. The scan adds one more block of padding on each side.
        double collisionRadius = Math.hypot(
                Math.max(Math.abs(4.57), Math.abs(-4.57)) + 0.16,
                1.8099999999999998);
        double lowMinY = y + 1.0E-3;
        double lowMaxY = y + 1.0 + 1.0E-3;
        int minX = (int) Math.floor(x - collisionRadius) - 1;
        int maxX = (int) Math.ceil(x + collisionRadius) + 1;
        // The scan starts one block below the band so that shapes of lower blocks reaching up into
        // it are included.
        int minY = (int) Math.floor(lowMinY) - 1;
        int maxY = (int) Math.ceil(lowMaxY);
        int minZ = (int) Math.floor(z - collisionRadius) - 1;
        int maxZ = (int) Math.ceil(z + collisionRadius) + 1;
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
                        // Only shapes that overlap the one-block band above the floor and whose
                        // top stays inside it count. Anything at floor level or taller than the
                        // band is skipped and left to hull collision.
                        if (boxMaxY <= lowMinY || boxMinY >= lowMaxY || boxMaxY > lowMaxY) {
                            continue;
                        }

                        double boxMinX = bx + localBox.f_82288_;
                        double boxMaxX = bx + localBox.f_82291_;
                        double boxMinZ = bz + localBox.f_82290_;
                        double boxMaxZ = bz + localBox.f_82293_;
                        // The block part becomes an axis-aligned box with forward axis +X and
                        // right axis +Z, and half extents taken from its X and Z sizes.
                        CarSegmentBox blockBox = new CarSegmentBox(
                                (boxMinX + boxMaxX) * 0.5,
                                (boxMinZ + boxMaxZ) * 0.5,
                                1.0,
                                0.0,
                                0.0,
                                1.0,
                                (boxMaxX - boxMinX) * 0.5,
                                (boxMaxZ - boxMinZ) * 0.5);
                        for (CarSegmentBox carBox : carBoxes) {
                            if (segmentCollisionManifold(carBox, blockBox) != null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Displacement since the given start. Callers pass the position captured before the first move
     * of the attempt.
     */
    private MovementResult movementFrom(double startX, double startY, double startZ) {
        return new MovementResult(this.m_20185_() - startX, this.m_20186_() - startY, this.m_20189_() - startZ);
    }

    private static final class MovementResult {
        final double x;
        final double y;
        final double z;

        MovementResult(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        double horizontalDistance() {
            return Math.hypot(this.x, this.z);
        }
    }

    private void resetCarCollisionDebugForTick() {
        // Clears at most once per game tick, so a collision recorded earlier in the same tick
        // keeps its values. The initial Long.MIN_VALUE makes the first call always clear. Trace
        // fields are not touched here, so a trace outlives its tick.
        if (debugCarCollisionGameTime == this.m_9236_().m_46467_()) {
            return;
        }
        debugCarCollisionHit = false;
        debugCarCollisionOtherId = -1;
        debugCarCollisionClosingBt = 0.0;
        debugCarCollisionImpulseNs = 0.0;
        debugCarCollisionThisDeltaMs = 0.0;
        debugCarCollisionOtherDeltaMs = 0.0;
        debugCarCollisionFrontal = 0.0;
        debugCarCollisionYawScale = 1.0;
        debugCarCollisionSource = "none";
    }

    private void recordCarCollisionDebug(FormulaCarEntity other, double closingBt, double impulseNsX, double impulseNsZ,
            double thisDeltaX, double thisDeltaZ, double otherDeltaX, double otherDeltaZ, double frontal,
            double yawImpulseScale, String hitSource, double beforeSpeedMs) {
        debugCarCollisionHit = true;
        debugCarCollisionOtherId = other.m_19879_();
        debugCarCollisionClosingBt = closingBt;
        debugCarCollisionImpulseNs = Math.hypot(impulseNsX, impulseNsZ);
        // Deltas are per tick; multiplying by 20 ticks per second gives m/s.
        debugCarCollisionThisDeltaMs = Math.hypot(thisDeltaX, thisDeltaZ) * 20.0;
        debugCarCollisionOtherDeltaMs = Math.hypot(otherDeltaX, otherDeltaZ) * 20.0;
        debugCarCollisionFrontal = frontal;
        debugCarCollisionYawScale = yawImpulseScale;
        debugCarCollisionSource = hitSource;
        debugCarCollisionGameTime = this.m_9236_().m_46467_();
        // A five-tick trace follows the hit. Only the "postMove" phase counts down, so "apply"
        // lines do not use it up.
        debugCarCollisionTraceTicks = 5;
        debugCarCollisionTraceOtherId = other.m_19879_();
        debugCarCollisionTraceBeforeMs = beforeSpeedMs;
        // Speed is read at call time, so the caller must have applied the velocity change before
        // recording.
        debugCarCollisionTraceAfterMs = physicsHorizontalSpeedMs();
        debugCarCollisionTraceImpulseNs = debugCarCollisionImpulseNs;
        debugCarCollisionTraceThisDeltaMs = debugCarCollisionThisDeltaMs;
        debugCarCollisionTraceOtherDeltaMs = debugCarCollisionOtherDeltaMs;
        debugCarCollisionTraceSource = hitSource;
        logCarCollisionVelocityTrace("apply");
    }

    private void logCarCollisionVelocityTrace(String phase) {
        if (debugCarCollisionTraceTicks <= 0 || !telemetryLogEnabled()) {
            return;
        }
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula CARCOL TRACE] phase=%s tick=%d self=%d other=%d speed=%.2fm/s before=%.2fm/s afterApply=%.2fm/s source=%s impulse=%.0fNs dV=%.2f/%.2fm/s",
                phase,
                this.m_9236_().m_46467_(),
                this.m_19879_(),
                debugCarCollisionTraceOtherId,
                physicsHorizontalSpeedMs(),
                debugCarCollisionTraceBeforeMs,
                debugCarCollisionTraceAfterMs,
                debugCarCollisionTraceSource,
                debugCarCollisionTraceImpulseNs,
                debugCarCollisionTraceThisDeltaMs,
                debugCarCollisionTraceOtherDeltaMs));
        if ("postMove".equals(phase)) {
            debugCarCollisionTraceTicks--;
        }
    }

    /**
     * An IllegalStateException while reading the config counts as logging off, so telemetry checks
     * never throw out of the tick.
     */
    private static boolean telemetryLogEnabled() {
        try {
            return FormulaConfig.TELEMETRY_LOG.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private void logTelemetry(CarInput input) {
        CarPhysics.Telemetry t = telemetry;
        double dbgYawRad = Math.toRadians(this.m_146908_());
        double dbgFacingX = -Math.sin(dbgYawRad);
        double dbgFacingZ = Math.cos(dbgYawRad);
        // Physics velocity is in blocks per tick. Multiplying by 20 and then 3.6 gives km/h,
        // counting a block as a metre, so 1 block/tick is 72 km/h. The absolute value shows
        // reversing as a positive speed.
        double dbgForwardKmh = Math.abs(physicsVelocityX * dbgFacingX + physicsVelocityZ * dbgFacingZ) * 20.0 * 3.6;
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula TLM] v=%.1fkm/h | u=%.2f v_bok=%+.2f m/s | r=%+.1f°/s yaw=%.1f° | rul=%+.2f°(lok %.2f°, vvod %+.2f) | gaz=%+.2f gear=%d rpm=%.0f | zemlya=%s | mu=%.2f/%.2f/%.2f/%.2f dozhd=%s gryaz_vozduh=%s | prizhim=%.2fkN lob=%.2fkN | Fz(kg)=%.0f/%.0f/%.0f/%.0f | uvod°=%+.1f/%+.1f/%+.1f/%+.1f | krug%%=%.0f/%.0f/%.0f/%.0f | tyaga=%+.2fkN tormoz=%.2fkN utechkaTC=%.2fkN buks=%d/10 | zanos=%.2f%s aeroStall=%.0f%% | ERS=%.0f%% rezh=%d | kren=%+.2f° klevok=%+.2f°",
                physicsHorizontalSpeedMs() * 3.6, t.uMs, t.vMs, t.yawRateDegS, this.m_146908_(), t.steerDeg,
                t.steerLimitDeg, getSteer(), getThrottle(), getGear(), getEngineRpm(),
                (input.grounded() ? "da" : "NET(polyot)"),
                input.surfaceFL().grip(), input.surfaceFR().grip(), input.surfaceRL().grip(), input.surfaceRR().grip(),
                (this.f_19804_.m_135370_(DATA_WET) ? "da" : "net"), (input.dirtyAir() ? "da" : "net"),
                // Прижимная сила и лобовое сопротивление.
                t.downforceN / 1000.0, t.dragN / 1000.0,
                // Нагрузка на 4 колеса, кг веса.
                t.wheelLoadN[0] / 9.81, t.wheelLoadN[1] / 9.81, t.wheelLoadN[2] / 9.81, t.wheelLoadN[3] / 9.81,
                // Углы увода по колёсам.
                t.slipDeg[0], t.slipDeg[1], t.slipDeg[2], t.slipDeg[3],
                // Сколько круга съедено по каждому колесу.
                t.gripUse[0] * 100.0, t.gripUse[1] * 100.0, t.gripUse[2] * 100.0, t.gripUse[3] * 100.0,
                // Тяга/тормоз/утечка на буксующем.
                t.driveN / 1000.0, t.brakeN / 1000.0, t.leakN / 1000.0,
                t.spinSubsteps,
                // Занос, разворот и срыв аэродинамики.
                t.slipFactor, (t.spinOut ? "(RAZVOROT!)" : ""), t.aeroStallFrac * 100.0,
                getErsCharge(), getErsMode(),
                bodyRoll, bodyPitch));

        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula DBG] v=%.1f fwd=%.1f gear=%d cap=%.0f rpm=%.0f ersFrac=%.2f slipstream=%.2f grounded=%s mu=%.2f/%.2f/%.2f/%.2f roll=%.3f/%.3f/%.3f/%.3f dragP=%.3f/%.3f/%.3f/%.3f drive=%.2fkN drag=%.2fkN dirty=%s",
                physicsHorizontalSpeedMs() * 3.6, dbgForwardKmh, getGear(),
                input.maxForwardSpeed() * 3.6, getEngineRpm(),
                input.ersPowerFraction(), input.slipstreamFactor(),
                (input.grounded() ? "yes" : "NO"),
                input.surfaceFL().grip(), input.surfaceFR().grip(), input.surfaceRL().grip(), input.surfaceRR().grip(),
                input.surfaceFL().rollResist(), input.surfaceFR().rollResist(), input.surfaceRL().rollResist(), input.surfaceRR().rollResist(),
                input.surfaceFL().speedDrag(), input.surfaceFR().speedDrag(), input.surfaceRL().speedDrag(), input.surfaceRR().speedDrag(),
                t.driveN / 1000.0, t.dragN / 1000.0, (input.dirtyAir() ? "yes" : "no")));
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula MOVE] req=%.1f hull=%.1f move=%.1f loss=%.1f hullHit=%s free=%.2f impact=%.1fm/s block=%s carHit=%s source=%s other=%d closingBt=%.3f closing=%.1fm/s frontal=%.2f yawMul=%.2f impulse=%.0fNs dV=%.2f/%.2fm/s mcCol=%s/%s",
                debugRequestedKmh,
                debugHullKmh,
                debugMovedKmh,
                Math.max(0.0, debugRequestedKmh - debugMovedKmh),
                debugHullHit ? "yes" : "no",
                debugHullFreeFraction,
                debugHullImpactMs,
                debugHullBlock,
                debugCarCollisionHit ? "yes" : "no",
                debugCarCollisionSource,
                debugCarCollisionOtherId,
                debugCarCollisionClosingBt,
                debugCarCollisionClosingBt * 20.0,
                debugCarCollisionFrontal,
                debugCarCollisionYawScale,
                debugCarCollisionImpulseNs,
                debugCarCollisionThisDeltaMs,
                debugCarCollisionOtherDeltaMs,
                this.f_19862_ ? "H" : "-",
                this.f_19863_ ? "V" : "-"));

        boolean raining = (Boolean) this.f_19804_.m_135370_(DATA_WET);
        double wetness = getTrackWetness();
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula TLM] kolesa[FL/FR/RL/RR]=%s/%s/%s/%s (%d/4) tireGrip=%.2f mokro=%.0f%% dozhd=%s iznos=%.0f%% [%.0f/%.0f/%.0f/%.0f] progrev=%.0f%%",
                wheelTag(0), wheelTag(1), wheelTag(2), wheelTag(3), installedWheelCount(), computeTireGrip(),
                wetness * 100.0, (raining ? "da" : "net"),
                getTireWear() * 100.0,
                getTireWear(0) * 100.0, getTireWear(1) * 100.0, getTireWear(2) * 100.0, getTireWear(3) * 100.0,
                getTireWarmth() * 100.0));
    }

    /**
     * "-" marks an empty slot.
     */
    private String wheelTag(int slot) {
        TireCompound c = getWheelCompound(slot);
        return c == null ? "-" : c.key();
    }

    private void collideHullWithBlocks(boolean grounded) {
        // At most three passes are made, because resolving one contact can push the hull into
        // another. The loop stops early once a pass reports nothing left to resolve.
        for (int i = 0; i < 3; i++) {
            if (!resolveHullBlockCollisionIteration(grounded)) {
                return;
            }
        }
    }

}
