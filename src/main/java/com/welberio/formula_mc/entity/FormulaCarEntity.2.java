package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.FormulaConfig;
import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.client.ClientRaceStartState;
import com.welberio.formula_mc.network.ClientboundFalseStartPacket;
import com.welberio.formula_mc.physics.StartClutch;
import com.welberio.formula_mc.physics.TireCompound;
import com.welberio.formula_mc.race.FalseStartDetector;
import com.welberio.formula_mc.race.RaceSession;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Car entity whose driver inputs, gear, ERS, start clutch, false-start penalty, wheels and tire
 * wear live in synced entity data, so both sides read the same values. Wheel, steer and body
 * motion, slip and physics velocity are plain fields.
 */
public class FormulaCarEntity extends Entity implements GeoEntity {

    /**
     * The clutch object is not synced itself. Each updateStartClutch call copies its result into
     * DATA_START_CLUTCH and DATA_CLUTCH_RELEASE_TICKS.
     */
    private final StartClutch startClutch = new StartClutch();
    private final FalseStartDetector falseStartDetector = new FalseStartDetector();
    private static final EntityDataAccessor<Boolean> DATA_START_CLUTCH =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_START_RPM =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_CLUTCH_RELEASE_TICKS =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_STEER =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ERS_CHARGE =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_BOOST_ACTIVE =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_ERS_MODE =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GEAR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_AUTO_GEARBOX =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_OVERTAKE_OK =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /**
     * A stored 0 means no penalty. triggerFalseStart only ever raises this value, and
     * clearRaceStartPenalty writes 0.
     */
    private static final EntityDataAccessor<Long> DATA_FALSE_START_PENALTY_UNTIL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Each wheel slot holds a TireCompound ordinal, or -1 when the slot is empty.
     */
    private static final EntityDataAccessor<Integer> DATA_WHEEL_FL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_FR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_RL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_RR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_FL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_FR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_RL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SKIN =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private float wheelRotation = 0.0f;
    private float wheelRotationO = 0.0f;
    private float rearWheelRotation = 0.0f;
    private float rearWheelRotationO = 0.0f;
    private float steerAngle = 0.0f;
    private float steerAngleO = 0.0f;
    private float bodyRoll = 0.0f;
    private float bodyRollO = 0.0f;
    private float bodyPitch = 0.0f;
    private float bodyPitchO = 0.0f;
    private float wheelSpin = 0.0f;
    private float slipFactor = 0.0f;
    private boolean spinOut = false;
    private boolean pitStopServicedThisVisit = false;
    /**
     * 0 never matches a real sequence, because ids of 0 or below are rejected before this is
     * compared.
     */
    private int lastFalseStartSequenceId = 0;
    /**
     * Blocks per tick. physicsHorizontalSpeedMs multiplies by 20 to get m/s.
     */
    private double physicsVelocityX;
    private double physicsVelocityY;
    private double physicsVelocityZ;
    private UUID lastDriverYawPlayer;
    private float lastDriverReportedYaw;
    /**
     * Long.MIN_VALUE marks that no finite yaw has been reported yet.
     */
    private long lastDriverYawGameTime = Long.MIN_VALUE;

    /**
     * Resetting the sequence id lets the same start sequence trigger a penalty again. A stored end
     * of 0 ends the lock at once for any non-negative time.
     */
    public void clearRaceStartPenalty() {
        falseStartDetector.reset();
        lastFalseStartSequenceId = 0;
        this.f_19804_.m_135381_(DATA_FALSE_START_PENALTY_UNTIL, 0L);
    }

    /**
     * The order matters. The clutch state is read before and after updateStartClutch so that the
     * gear choice sees both. Lock and flag checks run before any input is stored.
     */
    public void applyDriverInputFromPacket(ServerPlayer player, float throttle, float steer, boolean boost, int gear, int ersMode, boolean autoGearbox, float reportedCarYaw, boolean clutchPressed) {
        long now = m_9236_().m_46467_();
        setAutoGearbox(autoGearbox);
        boolean wasClutchActive = isStartClutchActive();
        updateStartClutch(clutchPressed);
        boolean locked = isRaceControlMovementLocked();
        boolean ersDisabled = isErsDisabledByFlag();
        // A yellow flag forces ERS mode 0 and boost off, whatever the packet asked for.
        int acceptedErsMode = ersDisabled ? 0 : ersMode;
        // While movement is locked, throttle and steer are stored as zero.
        setDriverInput(locked ? 0f : throttle, locked ? 0f : steer);
        setBoostActive(!locked && boost && !ersDisabled);
        // Gear is held at 1 while the clutch is held or engaging, and also for the packet in which
        // it released. Otherwise setGear clamps the requested gear.
        setGear(isStartClutchActive() || startClutch.isEngaging() || wasClutchActive ? 1 : gear);
        setErsMode(acceptedErsMode);
        setAutoGearbox(autoGearbox);
        // NaN or infinite yaw is ignored, and the previous report and its time are kept.
        if (Float.isFinite(reportedCarYaw)) {
            lastDriverYawPlayer = player.m_20148_();
            lastDriverReportedYaw = Mth.m_14177_(reportedCarYaw);
            lastDriverYawGameTime = now;
        }
    }

    /**
     * Fires at most once per start sequence. The penalty runs at least 100 past both now and
     * lights-out. For example, now 1000 and lights-out 1050 give 1150.
     */
    private void triggerFalseStart(ServerPlayer player, long now) {
        int sequenceId = RaceSession.startSequenceId();
        if (sequenceId <= 0 || lastFalseStartSequenceId == sequenceId) {
            return;
        }
        lastFalseStartSequenceId = sequenceId;
        long penaltyUntil = Math.max(now + 100L, RaceSession.lightsOutGameTime() + 100L);
        // Taking the max means an already longer penalty is never shortened.
        this.f_19804_.m_135381_(DATA_FALSE_START_PENALTY_UNTIL, Math.max((Long) this.f_19804_.m_135370_(DATA_FALSE_START_PENALTY_UNTIL), penaltyUntil));
        player.m_5661_(Component.m_237115_("message.formula_mc.false_start"), true);
        ClientboundFalseStartPacket.sendTo(player, penaltyUntil);
    }

    private boolean isFalseStartPenaltyActive() {
        // Active only while the time is strictly before the stored end, so 0 is never active.
        return m_9236_().m_46467_() < (Long) this.f_19804_.m_135370_(DATA_FALSE_START_PENALTY_UNTIL);
    }

    /**
     * Both branches also require race mode, so a stored penalty outside a race locks nothing.
     */
    private boolean isRaceControlMovementLocked() {
        if (!m_9236_().f_46443_) {
            return RaceSession.isRace() && isFalseStartPenaltyActive();
        }
        return ClientRaceControlState.isRace() && isFalseStartPenaltyActive();
    }

    public boolean isStartClutchActive() {
        return (Boolean) this.f_19804_.m_135370_(DATA_START_CLUTCH);
    }

    /**
     * The lights-on state comes from the start lock of whichever race state the branch uses.
     * Synced start RPM is read here but never written.
     */
    private void updateStartClutch(boolean pressed) {
        boolean lightsOn = m_9236_().f_46443_
            ? ClientRaceStartState.isStartLocked(Minecraft.m_91087_())
            : RaceSession.isStartLocked(m_9236_().m_46467_());
        boolean active = startClutch.updateForMode(
            isAutoGearbox(),
            pressed,
            lightsOn,
            physicsHorizontalSpeedMs(),
            (Float) this.f_19804_.m_135370_(DATA_START_RPM)
        );
        this.f_19804_.m_135381_(DATA_START_CLUTCH, active);
        this.f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, startClutch.releaseTicks());
    }

    private boolean isErsDisabledByFlag() {
        if (!m_9236_().f_46443_) {
            return RaceSession.flag() == RaceSession.Flag.YELLOW;
        }
        return ClientRaceControlState.isYellowFlag();
    }

    private boolean isRedFlagSpeedLimited() {
        if (!m_9236_().f_46443_) {
            return RaceSession.flag() == RaceSession.Flag.RED;
        }
        return ClientRaceControlState.isRedFlag();
    }

    public void setDriverInput(float throttle, float steer) {
        this.f_19804_.m_135381_(DATA_THROTTLE, throttle);
        this.f_19804_.m_135381_(DATA_STEER, steer);
    }

    public float getThrottle() {
        return (Float) this.f_19804_.m_135370_(DATA_THROTTLE);
    }

    public float getSteer() {
        return (Float) this.f_19804_.m_135370_(DATA_STEER);
    }

    public float getErsCharge() {
        return (Float) this.f_19804_.m_135370_(DATA_ERS_CHARGE);
    }

    public void setErsCharge(float value) {
        // Clamped to 0..100. For example, 120 becomes 100 and -5 becomes 0.
        this.f_19804_.m_135381_(DATA_ERS_CHARGE, Math.max(0f, Math.min(100f, value)));
    }

    public boolean isBoostActive() {
        return (Boolean) this.f_19804_.m_135370_(DATA_BOOST_ACTIVE);
    }

    public void setBoostActive(boolean value) {
        this.f_19804_.m_135381_(DATA_BOOST_ACTIVE, value);
    }

    public int getErsMode() {
        return (Integer) this.f_19804_.m_135370_(DATA_ERS_MODE);
    }

    public void setErsMode(int mode) {
        this.f_19804_.m_135381_(DATA_ERS_MODE, mode);
    }

    public int getGear() {
        return (Integer) this.f_19804_.m_135370_(DATA_GEAR);
    }

    public void setGear(int gear) {
        // Clamped to -1..8. For example, 9 becomes 8 and -3 becomes -1.
        this.f_19804_.m_135381_(DATA_GEAR, Math.max(-1, Math.min(8, gear)));
    }

    public boolean isAutoGearbox() {
        return (Boolean) this.f_19804_.m_135370_(DATA_AUTO_GEARBOX);
    }

    public void setAutoGearbox(boolean value) {
        this.f_19804_.m_135381_(DATA_AUTO_GEARBOX, value);
    }

    public boolean isOvertakeAllowed() {
        return (Boolean) this.f_19804_.m_135370_(DATA_OVERTAKE_OK);
    }

    // Engine RPM — the start RPM while the start clutch is in play, otherwise
    // derived from road speed in the current gear and wheel spin under throttle.
    public double getEngineRpm() {
        float startRpm = (Float) this.f_19804_.m_135370_(DATA_START_RPM);
        // RPM follows road speed only when the clutch is inactive and release ticks are negative.
        // Otherwise the start RPM is returned as is.
        if (!isStartClutchActive() && (Integer) this.f_19804_.m_135370_(DATA_CLUTCH_RELEASE_TICKS) < 0) {
            int gear = getGear();
            float throttle = getThrottle();
            if (gear == 0) {
                return throttle > 0f ? 14_800.0 : 4_000.0;
            }
            double speedKmh = physicsHorizontalSpeedMs() * 3.6;
            double gearMaxKmh = maxSpeedForGear(gear) * 3.6;
            // Worked example: speed 25 m/s with a gear top of 50 m/s gives frac 0.5, so speedRpm
            // is 4,000 + 5,500 = 9,500.
            double frac = Math.min(1.0, speedKmh / gearMaxKmh);
            double speedRpm = 4_000 + frac * 11_000;
            double spinRpm = 0.0;
            if (throttle > 0f) {
                spinRpm = wheelSpin * 9_000;
            }
            // Wheel spin counts only under throttle. Spin 0.5 gives 8,500, which loses to 9,500
            // above. The result stays within 4,000..15,000 and never drops below the start RPM.
            double rpm = Math.max(speedRpm, 4_000 + spinRpm);
            return Math.max(startRpm, Math.max(4_000, Math.min(15_000, rpm)));
        }
        return startRpm;
    }

    public float getWheelRotation() {
        return wheelRotation;
    }

    public float getWheelRotationO() {
        return wheelRotationO;
    }

    public float getRearWheelRotation() {
        return rearWheelRotation;
    }

    public float getRearWheelRotationO() {
        return rearWheelRotationO;
    }

    public float getSteerAngle() {
        return steerAngle;
    }

    public float getSteerAngleO() {
        return steerAngleO;
    }

    public float getBodyRoll() {
        return bodyRoll;
    }

    public float getBodyRollO() {
        return bodyRollO;
    }

    public float getBodyPitch() {
        return bodyPitch;
    }

    public float getBodyPitchO() {
        return bodyPitchO;
    }

    public float getWheelSpin() {
        return wheelSpin;
    }

    public float getSpeedMs() {
        return (float) physicsHorizontalSpeedMs();
    }

    private double physicsHorizontalSpeedMs() {
        // Blocks per tick to m/s at 20 ticks per second.
        return Math.hypot(physicsVelocityX, physicsVelocityZ) * 20.0;
    }

    private void seedPhysicsVelocityFromDeltaIfIdle() {
        // Seeds only when the car is essentially stopped (at most 1e-6 blocks per tick), so a
        // running physics velocity is never overwritten.
        if (Math.hypot(physicsVelocityX, physicsVelocityZ) > 1.0e-6) {
            return;
        }
        Vec3 velocity = m_20184_();
        physicsVelocityX = velocity.f_82479_;
        physicsVelocityY = velocity.f_82480_;
        physicsVelocityZ = velocity.f_82481_;
    }

    public float getMaxSpeedMs() {
        return 94.0f; // ~338 km/h
    }

    public float getSlipFactor() {
        return slipFactor;
    }

    public boolean isSpunOut() {
        return spinOut;
    }

    public CarSkin getSkin() {
        return CarSkin.byOrdinal((Integer) this.f_19804_.m_135370_(DATA_SKIN));
    }

    public void setSkin(CarSkin skin) {
        this.f_19804_.m_135381_(DATA_SKIN, skin.ordinal());
    }

    // ── Wheels ────────────────────────────────────────────────────

    private static TireCompound compFromOrdinal(int ord) {
        // Negative ordinals mean an empty slot.
        return ord < 0 ? null : TireCompound.byOrdinal(ord);
    }

    private static EntityDataAccessor<Integer> wheelSlotAccessor(int slot) {
        // Slots 0 to 2 map directly. Any other value, including negatives and numbers above 3,
        // selects RR. The same applies to tireWearAccessor.
        return switch (slot) {
            case 0 -> DATA_WHEEL_FL;
            case 1 -> DATA_WHEEL_FR;
            case 2 -> DATA_WHEEL_RL;
            default -> DATA_WHEEL_RR;
        };
    }

    private static EntityDataAccessor<Float> tireWearAccessor(int slot) {
        return switch (slot) {
            case 0 -> DATA_TIRE_WEAR_FL;
            case 1 -> DATA_TIRE_WEAR_FR;
            case 2 -> DATA_TIRE_WEAR_RL;
            default -> DATA_TIRE_WEAR_RR;
        };
    }

    /** The tire compound mounted in a wheel slot (0 = FL, 1 = FR, 2 = RL, 3 = RR), or {@code null} if missing. */
    public TireCompound getWheelCompound(int slot) {
        return compFromOrdinal((Integer) this.f_19804_.m_135370_(wheelSlotAccessor(slot)));
    }

    public boolean isWheelInstalled(int slot) {
        return (Integer) this.f_19804_.m_135370_(wheelSlotAccessor(slot)) >= 0;
    }

    /** True only when all four wheels are mounted. */
    public boolean allWheelsInstalled() {
        for (int i = 0; i < 4; i++) {
            if (!isWheelInstalled(i)) return false;
        }
        return true;
    }

    public int installedWheelCount() {
        int n = 0;
        for (int i = 0; i < 4; i++) if (isWheelInstalled(i)) n++;
        return n;
    }

    private void setWheelSlot(int slot, TireCompound comp) {
        boolean wasEmpty = !isWheelInstalled(slot);
        // A wheel mounted into an empty slot takes the current average wear of the installed
        // wheels. This is read before the slot counts as installed, so stale wear in that slot is
        // dropped. With no wheels installed the average is 0.
        if (comp != null && wasEmpty) {
            setTireWear(slot, getTireWear());
        }
        this.f_19804_.m_135381_(wheelSlotAccessor(slot), comp == null ? -1 : comp.ordinal());
        syncAverageTireWear();
    }

    /** Average wear of the installed wheels. */
    public float getTireWear() {
        return averageInstalledTireWear();
    }

    public float getTireWear(int slot) {
        return (Float) this.f_19804_.m_135370_(tireWearAccessor(slot));
    }

    private void setTireWear(int slot, float wear) {
        // Clamped to 0..1. For example, 1.3 becomes 1.
        this.f_19804_.m_135381_(tireWearAccessor(slot), (float) Math.max(0, Math.min(1, wear)));
    }

    private void setAllTireWear(float wear) {
        for (int slot = 0; slot < 4; slot++) {
            setTireWear(slot, wear);
        }
        syncAverageTireWear();
    }

    private float averageInstalledTireWear() {
        int n = 0;
        float sum = 0f;
        for (int slot = 0; slot < 4; slot++) {
            if (isWheelInstalled(slot)) {
                sum += getTireWear(slot);
                n++;
            }
        }
        // Empty slots are skipped, and no installed wheels gives 0 rather than a division by zero.
        // For example, wear 0.2 and 0.4 on two wheels gives 0.3.
        return n == 0 ? 0f : sum / n;
    }

    private void syncAverageTireWear() {
        this.f_19804_.m_135381_(DATA_TIRE_WEAR, averageInstalledTireWear());
    }

    /** Tyre warm-up, 0 = cold … 1 = full operating temperature. */
    public float getTireWarmth() {
        return (Float) this.f_19804_.m_135370_(DATA_TIRE_WARMTH);
    }

    public float getRainSoak() {
        return (Float) this.f_19804_.m_135370_(DATA_RAIN_SOAK);
    }

    /** Track wetness 0..1 from the rain soak level, after a grace share of the configured soak time. */
    public double getTrackWetness() {
        // Worked example: soak time 100 gives grace 15 and span 85, so a soak of 57.5 gives (57.5
        // − 15) / 85 = 0.5. The floors on soak time and span keep the divisor positive.
        double soakTime = Math.max(1.0, FormulaConfig.WET_SOAK_TIME.get());
        double grace = soakTime * 0.15;
        double span = Math.max(0.001, soakTime - grace);
        return Math.max(0.0, Math.min(1.0, (getRainSoak() - grace) / span));
    }

    // Car-local wheel contact point [forward, right] in blocks.
    private static double[] wheelLocalOffset(int slot) {
        // Even slots are on the left, with a negative right offset. The front axle sits 1.84 ahead
        // and the rear axle 1.56 behind.
        return switch (slot) {
            case 0 -> new double[]{1.84, -0.81};
            case 1 -> new double[]{1.84, 0.81};
            case 2 -> new double[]{-1.56, -0.81};
            default -> new double[]{-1.56, 0.81};
        };
    }

    /** World-space wheel contact point for a slot. */
    private Vec3 wheelWorldPos(int slot) {
        double[] o = wheelLocalOffset(slot);
        double yawRad = Math.toRadians(m_146908_());
        // "Forward" for yaw Y is (-sin(yaw), cos(yaw)); its right-hand
        // perpendicular in the horizontal plane is (-cos(yaw), -sin(yaw)).
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        // At yaw 0, forward is (0, 1) and right is (-1, 0), so slot 1 lands at x − 0.81, z + 1.84.
        // Y stays at the entity's own Y.
        return new Vec3(m_20185_() + o[0] * fX + o[1] * rX, m_20186_(),
            m_20189_() + o[0] * fZ + o[1] * rZ);
    }

    /** Closest wheel of the requested install state to a horizontal point, or -1. */
    private int nearestWheelSlot(double px, double pz, boolean wantInstalled) {
        int best = -1;
        double bestSq = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            if (isWheelInstalled(i) != wantInstalled) continue;
            Vec3 w = wheelWorldPos(i);
            // Squared horizontal distance is used. The strict comparison below lets the lower slot
            // win ties.
            double d = (w.f_82479_ - px) * (w.f_82479_ - px) + (w.f_82481_ - pz) * (w.f_82481_ - pz);
            if (d < bestSq) {
                bestSq = d;
                best = i;
            }
        }
        return best;
    }

    /** Install a tire into the empty slot nearest the player. Returns the slot, or -1. */
    public int installWheelNearest(Player player, TireCompound compound) {
        // Only empty slots are candidates, so a full car returns -1 and no slot changes.
        int slot = nearestWheelSlot(player.m_20185_(), player.m_20189_(), false);
        if (slot < 0) return -1;
        setWheelSlot(slot, compound);
        return slot;
    }

    /** Pit-crew swap: fits four fresh tires and clears all per-tire wear. */
    public void installPitStopTireSet(TireCompound compound) {
        for (int slot = 0; slot < 4; slot++) {
            setWheelSlot(slot, compound);
        }
        // Wear is zeroed after mounting, because setWheelSlot copies the average wear into slots
        // that were empty.
        setAllTireWear(0f);
        this.f_19804_.m_135381_(DATA_TIRE_WARMTH, 0f);
        this.pitStopServicedThisVisit = true;
        this.f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, true);
        this.pitStopServiceLockUntilGameTime = m_9236_().m_46467_() + 200L;
        this.pitStopLastContactGameTime = m_9236_().m_46467_();
    }

    /** On the client only, marks the pit stop service as locked. */
    public void markPitStopServiceAcceptedClientSide() {
        // Returns without writing unless the f_46443_ check holds.
        if (!m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, true);
    }

    private boolean isPitStopServiceLocked() {
        return (Boolean) this.f_19804_.m_135370_(DATA_PIT_STOP_LOCKED);
    }

    /** Remove the installed wheel nearest the player. Returns its compound, or null if none is installed. */
    public TireCompound removeWheelNearest(Player player) {
        int slot = nearestWheelSlot(player.m_20185_(), player.m_20189_(), true);
        if (slot < 0) return null;
        // The compound is read before the slot is cleared, otherwise it would be lost.
        TireCompound comp = getWheelCompound(slot);
        setWheelSlot(slot, null);
        // Removing the last wheel clears all per-slot wear and the warmth, so nothing carries over
        // to the next set.
        if (installedWheelCount() == 0) {
            setAllTireWear(0f);
            this.f_19804_.m_135381_(DATA_TIRE_WARMTH, 0f);
        }
        return comp;
    }

    /**
     * Grip multiplier for physics, from the installed tire compounds.
     * weatherGrip × warmth factor × wear factor. Cold tires are temporarily weak;
     * worn tires stay slightly weaker. Zero with no wheels installed.
     */
    private double computeTireGrip() {
        int n = installedWheelCount();
        if (n == 0) return 0.0;
        double wetness = getTrackWetness();
        boolean raining = (Boolean) this.f_19804_.m_135370_(DATA_WET)
            || m_9236_().m_46758_(m_20183_());
        double gripSum = 0.0;
        double coldSum = 0.0;
        for (int i = 0; i < 4; i++) {
            TireCompound c = getWheelCompound(i);
            if (c == null) continue;
            gripSum += c.effectiveGrip(wetness, raining);
            // A rain tire in rain has cold grip of at least 0.96, so warm-up barely affects it.
            coldSum += (c.rainTire() && raining) ? Math.max(c.coldGrip(), 0.96) : c.coldGrip();
        }
        double weatherGrip = gripSum / n;
        double avgCold = coldSum / n;
        // Linear from avgCold at warmth 0 up to 1 at full warmth. For example, cold 0.6 and warmth
        // 0.5 give 0.8.
        double warmthFactor = avgCold + (1.0 - avgCold) * getTireWarmth();
        // Wear 0.2 gives 0.93 and full wear gives 0.65. Combined with the 0.8 above and a weather
        // grip of 1.0, the result is 0.744.
        double wearFactor = 1.0 - 0.35 * getTireWear();
        return weatherGrip * warmthFactor * wearFactor;
    }

}
