package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.FormulaConfig;
import com.welberio.formula_mc.physics.CarInput;
import com.welberio.formula_mc.physics.CarPhysics;
import com.welberio.formula_mc.physics.CarPhysicsState;
import com.welberio.formula_mc.physics.CarSetup;
import com.welberio.formula_mc.physics.StartClutch;
import com.welberio.formula_mc.physics.SurfaceContact;
import com.welberio.formula_mc.physics.TireCompound;
import com.welberio.formula_mc.race.FalseStartDetector;
import com.welberio.formula_mc.race.RaceSession;
import java.util.List;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

public class FormulaCarEntity extends Entity implements GeoEntity {
    // Start-procedure clutch state.
    private final StartClutch startClutch = new StartClutch();
    private final FalseStartDetector falseStartDetector = new FalseStartDetector();

    private static final EntityDataAccessor<Float> DATA_START_RPM =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_CLUTCH_RELEASE_TICKS =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);

    // Dirty air: set by the server each tick.
    private static final EntityDataAccessor<Boolean> DATA_DIRTY_AIR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);

    // Wet weather: server sets true when it's raining at the car.
    private static final EntityDataAccessor<Boolean> DATA_WET =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);

    // Server sets this when the overtake mode may be used (a car directly ahead within one second).
    private static final EntityDataAccessor<Boolean> DATA_OVERTAKE_OK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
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
    private static final EntityDataAccessor<Boolean> DATA_SPIN_OUT =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    // Tyre warmth 0..1, server-synced.
    private static final EntityDataAccessor<Float> DATA_TIRE_WARMTH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    // Accumulated rain soak in seconds, capped at the configured soak time.
    // Server-authoritative; clients mirror it.
    private static final EntityDataAccessor<Float> DATA_RAIN_SOAK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);

    // Front wheel rotation and its previous-tick value
    private float wheelRotation = 0.0f;
    private float wheelRotationO = 0.0f;

    // Rear wheel rotation and its previous-tick value
    private float rearWheelRotation = 0.0f;
    private float rearWheelRotationO = 0.0f;

    // Steering angle smoothed for the Geckolib renderer
    private float steerAngle = 0.0f;
    private float steerAngleO = 0.0f;
    private float yawRate = 0.0f;
    private float bodyRoll = 0.0f;
    private float bodyRollO = 0.0f;
    private float bodyPitch = 0.0f;
    private float bodyPitchO = 0.0f;
    private float wheelSpin = 0.0f;
    private float slipFactor = 0.0f;
    private boolean spinOut = false;
    // Build-up toward a spin, carried between physics ticks — see CarPhysicsState.spinCommit.
    private float spinCommit = 0.0f;

    // Last tick's longitudinal and lateral acceleration, from CarPhysics
    private float accelLong = 0.0f;
    private float accelLat  = 0.0f;

    // Interpolation steps for remote updates
    private int lerpSteps;
    /**
     * A single telemetry object is reused every tick rather than allocated.
     */
    private final CarPhysics.Telemetry telemetry = new CarPhysics.Telemetry();
    private int telemetryTicks;

    private double debugRequestedKmh;

    private double debugHullKmh;

    private double debugMovedKmh;

    private boolean debugHullHit;

    private double debugHullFreeFraction = 1.0;

    private double debugHullImpactMs;

    private String debugHullBlock = "none";

    /**
     * The velocity carried into the next physics tick is in blocks per tick. Only X and Z feed the
     * physics state.
     */
    private double physicsVelocityX;
    private double physicsVelocityY;
    private double physicsVelocityZ;

    private static final class MovementResult {
        final double x;
        final double y;
        final double z;
        MovementResult(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        double horizontalDistance() { return Math.hypot(x, z); }
    }

    /** Runs rain soak, tyre warmth and per-wheel wear once per server tick. */
    private void advanceTireState(boolean raining) {
        double speedMs = getSpeedMs();
        double dt = 0.05; // one server tick
        // Config values below 1 still give a one-second cap, which keeps the clamp range
        // non-empty.
        double soakTime = Math.max(1.0, FormulaConfig.WET_SOAK_TIME.get());

        // --- Rain soak: a single car-level value, building in the rain and drying slightly faster. ---
        float soak = getRainSoak();
        // Soak builds 0.05 s per tick in rain and falls 0.065 s per tick when dry, so a full 1.0 s
        // soak dries in about 16 ticks.
        soak += (float) (raining ? dt : -dt * 1.3);
        soak = (float) Math.max(0.0, Math.min(soakTime, soak));
        f_19804_.m_135381_(DATA_RAIN_SOAK, soak);

        int n = installedWheelCount();
        // Returning here also skips the warmth and average-wear sync below, so those synced values
        // keep their last value while no wheel is fitted. The early exit also keeps the average
        // below from dividing by zero.
        if (n == 0) return; // nothing fitted — nothing to warm or wear.

        // Average warm-up time over the fitted compounds.
        double avgWarmup = 0.0;
        for (int i = 0; i < 4; i++) {
            TireCompound c = getWheelCompound(i);
            if (c != null) avgWarmup += c.warmupSeconds();
        }
        // The sum covers only non-null compounds, so this is a true average only while n counts
        // those same slots.
        avgWarmup /= n;

        float warmth = getTireWarmth();

        // --- Warmth: build with speed and slip heat while grounded; otherwise decay slowly. ---
        double heat = Math.min(1.0, speedMs / 20.0) + slipFactor * 0.5;
        boolean grounded = hasWheelGroundContact();
        // At 0.02, a car crawling without slip, below about 0.4 m/s, counts as cooling rather than
        // warming.
        if (grounded && heat > 0.02) {
            warmth += (float) (heat * dt / avgWarmup);
        } else {
            // Cooling is eight times slower than the warm-up time. With a 10 s warm-up, that is
            // 0.000625 per tick, so fully warm to cold takes about 1600 ticks.
            warmth -= (float) (dt / (avgWarmup * 8.0));
        }
        warmth = (float) Math.max(0.0, Math.min(1.0, warmth));

        // --- Wear: every mounted wheel wears only with ground contact, scaled by its corner load. ---
        if (grounded && speedMs > 1.0) {
            double slideWear = 1.0 + slipFactor * 2.0;
            // Wear keeps growing with speed up to 90 m/s, where it caps at 1.5 times the 60 m/s
            // rate.
            double speedFrac = Math.min(1.5, speedMs / 60.0);
            for (int slot = 0; slot < 4; slot++) {
                TireCompound c = getWheelCompound(slot);
                if (c == null) continue;
                double wearRate = c.wearRate() * c.wearWeatherMultiplier(raining);
                double slotLoad = tireWearLoadMultiplier(slot);
                float wear = getTireWear(slot);
                // Example: wear rate 0.001, no slip, 30 m/s (speedFrac 0.5) and load 1.0 adds
                // 0.000025 per tick. Wear never goes past 1.0.
                wear = (float) Math.min(1.0, wear + wearRate * slideWear * speedFrac * slotLoad * dt);
                setTireWear(slot, wear);
            }
        }
        f_19804_.m_135381_(DATA_TIRE_WARMTH, warmth);
        syncAverageTireWear();
    }


    /** Rough per-corner wear multiplier: fronts scrub with steering and braking, rears with drive and wheelspin. */
    private double tireWearLoadMultiplier(int slot) {
        double steerScrub = Math.abs(getSteer()) * Math.min(1.0, getSpeedMs() / 35.0);
        // Braking and drive loads each saturate at 18 m/s² and can't both be non-zero in the same
        // tick.
        double brakingLoad = Math.max(0.0, Math.min(1.0, -accelLong / 18.0));
        double driveLoad = Math.max(0.0, Math.min(1.0, accelLong / 18.0));
        // Lateral load adds at most 0.22, reached at about 9.9 m/s² of lateral acceleration.
        double lateralLoad = Math.min(0.22, Math.abs(accelLat) / 45.0);
        double side = (slot == 0 || slot == 2) ? -1.0 : 1.0; // left wheels negative, right wheels positive.
        // With steer at or above zero, the left wheels take the extra lateral load, and zero steer
        // counts as that side too.
        double steerSide = getSteer() >= 0 ? -side : side; // the loaded side follows the steer direction.
        double multiplier = 1.0 + lateralLoad * steerSide;

        if (slot == 0 || slot == 1) {
            multiplier += steerScrub * 0.35 + brakingLoad * 0.18;
        } else {
            multiplier += wheelSpin * 0.65 + driveLoad * 0.12;
        }
        return Math.max(0.75, Math.min(1.45, multiplier));
    }

    public double calculateSlipstreamFactor() {
        if (m_9236_() == null) return 0.0;
        // The 20-block search box reaches past the 16-block window used below. With several cars
        // in the window, the closest trailing position wins.
        List<FormulaCarEntity> otherCars = m_9236_().m_6443_(FormulaCarEntity.class,
                this.m_20191_().m_82400_(20.0), car -> car != this);
        if (otherCars.isEmpty()) return 0.0;

        double maxFactor = 0.0;
        double yawRad = Math.toRadians(m_146908_());
        double facingX = -Math.sin(yawRad);
        double facingZ = Math.cos(yawRad);
        // +x offset in car-local space is to the car's right.
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);

        for (FormulaCarEntity other : otherCars) {
            double dx = other.m_20185_() - m_20185_();
            double dy = other.m_20186_() - m_20186_();
            double dz = other.m_20189_() - m_20189_();

            double dForward = (dx * facingX) + (dz * facingZ);
            // Only the magnitude of dLateral is tested, so the sign of the right vector doesn't
            // affect the result.
            double dLateral = (dx * rightX) + (dz * rightZ);

            // Only reward direct trailing; a slight sideways offset is allowed for line choice.
            if (dForward >= 4.5 && dForward <= 16.0 && Math.abs(dLateral) < 2.2 && Math.abs(dy) < 2.0) {
                // The factor falls linearly from 1.0 at 4.5 blocks behind to 0.0 at 16. For
                // example, 10 blocks ahead gives 1 - 5.5/11.5 ≈ 0.52.
                double factor = 1.0 - ((dForward - 4.5) / 11.5);
                if (factor > maxFactor) {
                    maxFactor = factor;
                }
            }
        }
        return maxFactor;
    }


    public boolean hasCarAheadWithin(double seconds) {
        if (m_9236_() == null) return false;
        double speedMs = physicsHorizontalSpeedMs();
        // The range is blocks covered in the given time, treating a block as a metre, with a
        // 6-block floor. For example, 50 m/s over 1 s gives 50.
        double range = Math.max(6.0, speedMs * seconds);
        // The box is inflated four blocks beyond the range so a car at the far edge, slightly
        // offset, is still returned.
        List<FormulaCarEntity> others = m_9236_().m_6443_(FormulaCarEntity.class,
                m_20191_().m_82400_(range + 4.0), car -> car != this);
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX =  Math.cos(yawRad), rZ = Math.sin(yawRad);
        for (FormulaCarEntity other : others) {
            double dx = other.m_20185_() - m_20185_();
            double dy = other.m_20186_() - m_20186_();
            double dz = other.m_20189_() - m_20189_();
            double dForward = dx * fX + dz * fZ;
            double dLateral = dx * rX + dz * rZ;
            // Unlike slipstream, there's no minimum gap and the lateral and vertical windows are
            // wider.
            if (dForward > 0.0 && dForward <= range && Math.abs(dLateral) < 3.0 && Math.abs(dy) < 3.0) return true;
        }
        return false;
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().f_46443_ && m_6109_()) {
            // Locally controlled on this client: drop pending interpolation, keep the current position
            // and send the local input.
            lerpSteps = 0;
            m_217006_(m_20185_(), m_20186_(), m_20189_());
            readLocalInputAndBroadcast();
        }

        // Previous-tick copies are taken before the remote-view return so remote clients
        // interpolate too.
        wheelRotationO = wheelRotation;
        rearWheelRotationO = rearWheelRotation;
        steerAngleO = steerAngle;
        bodyRollO = bodyRoll;
        bodyPitchO = bodyPitch;

        if (m_9236_().f_46443_ && !m_6109_()) {
            // Remote client view: no local physics, just follow the synced state.
            tickRemoteView();
            return;
        }

        // No driver on the server: stop the car.
        if (m_6688_() == null && !m_9236_().f_46443_) stopDrivingMotion(m_20184_().f_82480_);

        // Pit stop handling while the car is over a pit stop block
        if (isOverPitStop()) onPitStopBlock(m_20183_());

        // Slipstream factor: 0.0 alone -> up to 1.0 when tucked tightly behind another formula car
        double slipstreamFactor = calculateSlipstreamFactor();

        if (!m_9236_().f_46443_) {
            falseStartDetector.observe(RaceSession.startSequenceId(),
                    RaceSession.isStartLocked(m_9236_().m_46467_()) && m_6688_() != null,
                    m_20185_(), m_20189_());
        }

        // Auto gearbox steps the start clutch itself.
        if (isAutoGearbox()) updateStartClutch(false);

        // While the start clutch is held or engaging the car stays in first gear; clutch release ticks and
        // start RPM are synced each tick.
        if (isStartClutchActive() || startClutch.isEngaging()) setGear(1);
        f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, startClutch.releaseTicks());
        f_19804_.m_135381_(DATA_START_RPM, startClutch.isEngaging()
                ? startClutch.launchRpm()
                : StartClutch.nextRpm(((Float)f_19804_.m_135370_(DATA_START_RPM)).floatValue(), isStartClutchActive(), getThrottle()));

        float currentBattery = getErsCharge();
        float throttle = getThrottle();
        boolean shiftPressed = isBoostActive();
        int mode = getErsMode();

        int currentGear = getGear();
        // Horizontal speed in blocks per tick, used for ERS regeneration.
        double speed = physicsHorizontalSpeedMs() / 20.0;

        // Race control can freeze the car regardless of the driver's inputs.
        boolean raceControlLocked = isRaceControlMovementLocked();

        // No power in neutral, with wheels missing, under a race control lock or while the start clutch is held.
        boolean drivable = allWheelsInstalled() && !raceControlLocked;
        float finalThrottle = (currentGear == 0 || !drivable || isStartClutchActive()) ? 0.0f : throttle;
        // A wheelless or race-locked car can't steer either.
        float steerInput = drivable ? getSteer() : 0.0f;

        // Pit lane and red flag cap both the gear top speed and the final horizontal speed.
        boolean pitLaneLimited = isOnPitLane();
        boolean redFlagLimited = isRedFlagSpeedLimited();
        double speedLimitMs = Double.POSITIVE_INFINITY;
        CarSetup setup = getCarSetup();
        // Neutral uses the first-gear limit so the cap is never taken from gear 0.
        double gearMaxSpeedMs = maxSpeedForGear(Math.max(1, currentGear)) * setup.gearRatioMultiplier();
        if (pitLaneLimited) {
            // 22.222 m/s is 80 km/h (80 / 3.6).
            speedLimitMs = Math.min(speedLimitMs, 22.22222222222222);
            gearMaxSpeedMs = Math.min(gearMaxSpeedMs, 22.22222222222222);
        }
        if (redFlagLimited) {
            // A higher ceiling than the pit lane.
            speedLimitMs = Math.min(speedLimitMs, 27.77777777777778);
            gearMaxSpeedMs = Math.min(gearMaxSpeedMs, 27.77777777777778);
        }

        // --- ERS BOOST LOGIC ---
        boolean ersDisabled = isErsDisabledByFlag();
        // The mode is cleared on the car itself, so it stays off after the flag lifts until
        // changed again.
        if (ersDisabled && mode > 0) { mode = 0; setErsMode(mode); }
        // A flag that disables ERS also blocks the overtake mode.
        boolean overtakeAllowed = isOvertakeAllowed() && !ersDisabled;

        // Determine if this is an ACTIVE BOOST tick or a regular CHARGE tick
        int ersBoostMode = 0;
        // Fraction of max thrust the ERS electric motor adds (only while boosting).
        double ersPowerFraction = 0.0;
        // Any of these conditions turns the tick into a charge tick. Boost needs the button, more
        // than 0.1 charge, a forward gear and a mode, and mode 2 also needs overtake permission.
        if (ersDisabled || isStartClutchActive() || raceControlLocked || (!shiftPressed || currentBattery <= 0.1f || currentGear <= 0 || mode <= 0 || (mode == 2 && !overtakeAllowed))) {
            // --- CHARGE MODE ---
            // Faster car = stronger regeneration.
            float speedFrac = (float) Math.min(1.0, speed / 2.0);
            float rate = 0f;
            if (throttle < 0f)      rate = 0.38f;  // Braking: fast regen
            else if (throttle == 0f) rate = 0.20f; // Coasting
            // Under throttle: no regen.
            currentBattery += rate * speedFrac;
        } else {
            // --- ACTIVE BOOST MODE ---
            ersBoostMode = mode;
            if (mode == 2) {
                // Overtake: heavy drain, full ERS power
                currentBattery -= 0.60f;
                ersPowerFraction = 1.0;
            } else {
                // Balanced: lighter drain
                currentBattery -= 0.35f;
                ersPowerFraction = 0.75; // three quarters of full ERS power
            }
        }
        // True only while the ERS electric motor is actually producing thrust
        boolean ersActive = ersBoostMode > 0;
        // Physics below reads the charge back after this tick's drain or regen.
        setErsCharge(currentBattery);

        // Server: update synced state for clients (dirty air, wet, overtake) then tyre state
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_DIRTY_AIR, hasDirtyAir());
            boolean raining = m_9236_().m_46758_(m_20183_());
            f_19804_.m_135381_(DATA_WET, raining);
            // Overtake is allowed ONLY if there is a car directly in front within one second
            f_19804_.m_135381_(DATA_OVERTAKE_OK, !isErsDisabledByFlag() && hasCarAheadWithin(1.0));
            advanceTireState(raining);
        }

        // Client: mirror the server's spin-out flag
        if (m_9236_().f_46443_) {
            // The server's spin flag is copied before the physics state is built, so client
            // prediction starts from it.
            spinOut = (Boolean)f_19804_.m_135370_(DATA_SPIN_OUT);
        }

        // Seed the physics velocity from the entity motion when idle, then build the physics state.
        seedPhysicsVelocityFromDeltaIfIdle();
        logCarCollisionVelocityTrace("prePhysics");
        CarPhysicsState currentState = new CarPhysicsState(physicsVelocityX, physicsVelocityZ, m_146908_(), yawRate, steerAngle, getErsCharge(), bodyRoll, bodyPitch, wheelSpin, accelLong, accelLat, slipFactor, spinOut, spinCommit);

        // Tyre grip and the surface under each of the four wheel positions.
        double tireGrip = computeTireGrip();
        // Fronts sit 1.84 blocks ahead and rears 1.56 behind, 0.81 to each side: a 3.40-block
        // wheelbase and 1.62-block track.
        SurfaceContact surfaceFL = sampleWheelSurface(1.84, -0.81);
        SurfaceContact surfaceFR = sampleWheelSurface(1.84,  0.81);
        SurfaceContact surfaceRL = sampleWheelSurface(-1.56, -0.81);
        SurfaceContact surfaceRR = sampleWheelSurface(-1.56,  0.81);
        boolean grounded = hasWheelGroundContact();
        CarInput input = new CarInput(finalThrottle, steerInput, slipstreamFactor, ersActive, gearMaxSpeedMs,
                FormulaConfig.STEER_RAMP_TIME.get(), FormulaConfig.STEER_RETURN_TIME.get(), getEngineRpm(), ersBoostMode)
                .withEnvironment(surfaceFL, surfaceFR, surfaceRL, surfaceRR,
                        false, (Boolean)f_19804_.m_135370_(DATA_DIRTY_AIR), grounded)
                .withTires(tireGrip)
                .withErsPowerFraction(ersPowerFraction)
                .withSetup(setup)
                .withStartClutch(isStartClutchActive() ? 0.0 : StartClutch.engagement(startClutch.releaseTicks()),
                        startClutch.isEngaging() ? startClutch.launchRpm() : 0.0);

        boolean tlmEnabled = m_9236_().f_46443_ && ((Boolean)FormulaConfig.TELEMETRY_LOG.get()).booleanValue();
        CarPhysicsState nextState = CarPhysics.tick(currentState, input, tlmEnabled ? telemetry : null);
        // The clutch advances after physics, so this tick used the release count from before the
        // step.
        startClutch.advance();

        yawRate = (float) nextState.yawRate();
        steerAngle = (float) nextState.steerAngle();
        bodyRoll = (float) nextState.bodyRollDeg();
        bodyPitch = (float) nextState.bodyPitchDeg();
        wheelSpin = (float) nextState.wheelSpin();
        accelLong = (float) nextState.longAccel();
        accelLat  = (float) nextState.latAccel();
        slipFactor = (float) nextState.slipFactor();
        spinOut = nextState.spinOut();
        spinCommit = (float) nextState.spinCommit();

        // Server: publish the visual state for clients.
        if (!m_9236_().f_46443_) {
            f_19804_.m_135381_(DATA_VIS_STEER_ANGLE, steerAngle);

            f_19804_.m_135381_(DATA_VIS_BODY_ROLL, bodyRoll);
            f_19804_.m_135381_(DATA_VIS_BODY_PITCH, bodyPitch);

            f_19804_.m_135381_(DATA_VIS_WHEEL_SPIN, wheelSpin);
            f_19804_.m_135381_(DATA_VIS_SLIP_FACTOR, slipFactor);

            f_19804_.m_135381_(DATA_SPIN_OUT, spinOut);
        }

        // Tyre smoke: client-only particles.
        if (m_9236_().f_46443_) spawnTireSmoke();

        // Apply the resolved state to the entity's vanilla rotation fields and velocity.
        float newYaw = (float) nextState.yawDegrees();
        m_146922_(newYaw);
        m_5618_(newYaw);
        m_5616_(newYaw);
        double verticalMotion;
        if (grounded) {
            // Grounded: a small constant downward push keeps the car on the surface.
            verticalMotion = -0.08;
        } else {
            // Airborne cars gain 0.08 blocks per tick downward each tick. For example, five ticks
            // from rest give -0.40.
            verticalMotion = m_20184_().f_82480_ - 0.08;
        }
        double nextVelocityX = nextState.velocityX();
        double nextVelocityZ = nextState.velocityZ();
        // The lock overrides the physics result after the fact, but the new yaw from that result
        // is still applied.
        if (raceControlLocked) {
            // Pin the whole dynamic state, not just throttle.
            nextVelocityX = 0.0;
            nextVelocityZ = 0.0;
            yawRate = 0.0f;
            wheelSpin = 0.0f;
            accelLong = 0.0f;
            accelLat = 0.0f;
            slipFactor = 0.0f;
            spinOut = false;
            spinCommit = 0.0f;
        }

        // The pit-lane and red-flag limits are hard caps on the horizontal velocity.
        if (Double.isFinite(speedLimitMs)) {
            double maxBlocksPerTick = speedLimitMs / 20.0;
            double horizontal = Math.hypot(nextVelocityX, nextVelocityZ);
            if (horizontal > maxBlocksPerTick) {
                // Scaling both components keeps the direction and leaves vertical motion
                // untouched. For example, 1.5 blocks per tick against the 80 km/h cap (1.111)
                // scales by about 0.74.
                double scale = maxBlocksPerTick / horizontal;
                nextVelocityX *= scale;
                nextVelocityZ *= scale;
            }
        }
        // Blocks per tick times 20 gives m/s, and times 3.6 gives km/h.
        debugRequestedKmh = Math.hypot(nextVelocityX, nextVelocityZ) * 20.0 * 3.6;
        debugHullKmh = debugRequestedKmh;
        debugMovedKmh = debugRequestedKmh;
        debugHullHit = false;
        debugHullFreeFraction = 1.0;
        debugHullImpactMs = 0.0;
        debugHullBlock = "none";
        // Debug values are reset before collisions so each tick reports only its own hits.
        resetCarCollisionDebugForTick();

        m_20334_(nextVelocityX, verticalMotion, nextVelocityZ);

        // Resolve contact with other cars first, then the hull against blocks.
        collideWithOtherCars();

        collideHullWithBlocks(grounded);

        // Velocity left after hull collision, used by the step check and debug speeds.
        Vec3 hullVelocity = m_20184_();
        debugHullKmh = hullVelocity.m_165924_() * 20.0 * 3.6;

        // Move with step assist; the start position also begins the lap timer sweep.
        double lapTimerSweepStartX = m_20185_();
        double lapTimerSweepStartY = m_20186_();
        double lapTimerSweepStartZ = m_20189_();
        MovementResult moveResult = moveWithStepAssist(m_20184_(), grounded, lapTimerSweepStartX, lapTimerSweepStartY, lapTimerSweepStartZ);
        double movedX = moveResult.x;
        double movedY = moveResult.y;
        double movedZ = moveResult.z;
        // After a successful step, the hull-cleared horizontal speed is kept instead of the
        // shortened moved distance.
        boolean preserveStepSpeed = shouldPreserveSpeedAfterStep(hullVelocity, movedX, movedY, movedZ);
        if (preserveStepSpeed) {
            debugMovedKmh = hullVelocity.m_165924_() * 20.0 * 3.6;
            // Keep the hull-cleared horizontal speed and take the step's vertical motion.
            physicsVelocityX = hullVelocity.f_82479_;
            physicsVelocityY = movedY;
            physicsVelocityZ = hullVelocity.f_82481_;
            m_20334_(hullVelocity.f_82479_, movedY, hullVelocity.f_82481_);
        } else {
            debugMovedKmh = Math.hypot(movedX, movedZ) * 20.0 * 3.6;
            // Commit the moved result as the velocity for the next physics tick.
            physicsVelocityX = movedX;
            physicsVelocityY = movedY;
            physicsVelocityZ = movedZ;
            m_20334_(movedX, movedY, movedZ);
        }

        // Server: moving during the start lock is a false start.
        if (!m_9236_().f_46443_ && RaceSession.isStartLocked(m_9236_().m_46467_())
                && falseStartDetector.hasMoved(m_20185_(), m_20189_())
                && m_6688_() instanceof ServerPlayer driver) {
            triggerFalseStart(driver, m_9236_().m_46467_());
        }
        // Lap timer blocks crossed between the start and end of this tick's move.
        detectLapTimerBlocksUnderCar(lapTimerSweepStartX, lapTimerSweepStartZ, m_20185_(), m_20189_());

        // The counter only advances while telemetry is on, giving one log line per 20 ticks, about
        // once a second.
        if (tlmEnabled && ++telemetryTicks >= 20) {
            telemetryTicks = 0;
            logTelemetry(input);
        }

        ramEntities();

        // Wheel rotation follows this tick's actual forward movement, not the requested velocity.
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        double[] facing = facingVector(newYaw);
        // Sideways or blocked motion adds no wheel rotation, and reversing gives a negative value.
        double actualForwardSpeed = dx * facing[0] + dz * facing[1];
        advanceWheelRotation(actualForwardSpeed);

        updateHullParts();
        logCarCollisionVelocityTrace("postMove");

    }

}
