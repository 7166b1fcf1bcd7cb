package com.welberio.formula_mc.entity;
import com.welberio.formula_mc.physics.CarSetup;
import com.welberio.formula_mc.physics.TireCompound;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.animatable.GeoEntity;

public class FormulaCarEntity extends Entity implements GeoEntity {

    /**
     * These two values are kept in synced entity data rather than plain fields.
     */
    private static final EntityDataAccessor<Float> DATA_TIRE_WARMTH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RAIN_SOAK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);

    private float wheelRotation = 0f;
    private float rearWheelRotation = 0f;

    private float steerAngle = 0f;

    private float yawRate = 0f;

    private float bodyRoll = 0f;
    private float bodyPitch = 0f;

    private float wheelSpin = 0f;

    private float slipFactor = 0f;
    private boolean spinOut = false;

    private long lapTimerLastElapsedTicks = 0L;
    private long lapTimerBestElapsedTicks = 0L;
    private PitTimingState pitTimingState = PitTimingState.NONE;
    private int lapSectorMask = 0;
    private long currentSectorStartGameTime = 0L;
    private final long[] currentLapSectorTicks = new long[3];
    private final long[] personalBestSectorTicks = new long[3];
    private final int[] currentLapSectorStatuses = new int[3];

    // Race progress
    private int raceCompletedLaps = 0;
    private long raceTotalElapsedTicks = 0L;
    private long penaltyTicks = 0L;
    private long raceCurrentLapStartGameTime = 0L;

    private enum PitTimingState {
        NONE(""),
        IN_PIT("hud.formula_mc.leaderboard.in_pit"),
        OUT_LAP("hud.formula_mc.leaderboard.out_lap");

        private final String translationKey;

        PitTimingState(String translationKey) {
            this.translationKey = translationKey;
        }

        private String translationKey() {
            return translationKey;
        }

        /**
         * Unknown or renamed names load as NONE instead of throwing as Enum.valueOf would.
         * Renaming a constant therefore silently resets old saves.
         */
        private static PitTimingState byName(String name) {
            for (PitTimingState state : values()) {
                if (state.name().equals(name)) return state;
            }
            return NONE;
        }
    }

    /**
     * Every key is optional. A missing key leaves the field's current value, so older or partial
     * saves still load.
     */
    @Override
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128441_("wheelRotation")) wheelRotation = compound.m_128457_("wheelRotation");
        if (compound.m_128441_("rearWheelRotation")) rearWheelRotation = compound.m_128457_("rearWheelRotation");
        if (compound.m_128441_("steerAngle")) steerAngle = compound.m_128457_("steerAngle");
        if (compound.m_128441_("yawRate")) yawRate = compound.m_128457_("yawRate");
        if (compound.m_128441_("bodyRoll")) bodyRoll = compound.m_128457_("bodyRoll");
        if (compound.m_128441_("bodyPitch")) bodyPitch = compound.m_128457_("bodyPitch");
        if (compound.m_128441_("wheelSpin")) wheelSpin = compound.m_128457_("wheelSpin");
        if (compound.m_128441_("slipFactor")) slipFactor = compound.m_128457_("slipFactor");
        if (compound.m_128441_("spinOut")) spinOut = compound.m_128471_("spinOut");
        if (compound.m_128441_("ersCharge")) setErsCharge(compound.m_128457_("ersCharge"));
        if (compound.m_128441_("ersMode")) setErsMode(compound.m_128451_("ersMode"));
        if (compound.m_128441_("manualGear")) setGear(compound.m_128451_("manualGear"));
        if (compound.m_128441_("autoGearbox")) setAutoGearbox(compound.m_128471_("autoGearbox"));
        if (compound.m_128441_("wheels")) {
            CompoundTag wheels = compound.m_128469_("wheels");
            // The key order fl, fr, rl, rr maps to wheel indices 0..3 and must match the order
            // used when saving.
            String[] keys = {"fl", "fr", "rl", "rr"};
            for (int i = 0; i < 4; i++) {
                TireCompound comp = wheels.m_128441_(keys[i])
                        ? TireCompound.byKey(wheels.m_128461_(keys[i])) : null;
                // A missing or unrecognised compound key stores -1 in that wheel's slot. Without a
                // "wheels" tag, the slots are left untouched.
                this.f_19804_.m_135381_(wheelSlotAccessor(i), comp == null ? -1 : comp.ordinal());
            }
        }
        // Per-wheel wear takes priority. The single tireWear value is only a fallback, and it is
        // applied to all four wheels.
        if (compound.m_128441_("tireWearByWheel")) {
            CompoundTag wearByWheel = compound.m_128469_("tireWearByWheel");
            String[] keys = {"fl", "fr", "rl", "rr"};
            for (int i = 0; i < 4; i++) {
                if (wearByWheel.m_128441_(keys[i])) {
                    setTireWear(i, wearByWheel.m_128457_(keys[i]));
                }
            }
            // Run after the individual setters so the average reflects every wheel that was set.
            // Wheels absent from the tag keep their current wear.
            syncAverageTireWear();
        } else if (compound.m_128441_("tireWear")) {
            setAllTireWear(compound.m_128457_("tireWear"));
        }
        // Warmth and soak live in synced entity data rather than plain fields, so loading writes
        // them straight into it.
        if (compound.m_128441_("tireWarmth")) this.f_19804_.m_135381_(DATA_TIRE_WARMTH, compound.m_128457_("tireWarmth"));
        if (compound.m_128441_("rainSoak")) this.f_19804_.m_135381_(DATA_RAIN_SOAK, compound.m_128457_("rainSoak"));
        if (compound.m_128441_("lapTimerLastElapsedTicks")) lapTimerLastElapsedTicks = compound.m_128454_("lapTimerLastElapsedTicks");
        if (compound.m_128441_("lapTimerBestElapsedTicks")) lapTimerBestElapsedTicks = compound.m_128454_("lapTimerBestElapsedTicks");
        if (compound.m_128441_("lapSectorMask")) lapSectorMask = compound.m_128451_("lapSectorMask");
        if (compound.m_128441_("currentSectorStartGameTime")) currentSectorStartGameTime = compound.m_128454_("currentSectorStartGameTime");
        // Saved names use sectors 1..3, while the arrays are indexed 0..2.
        for (int i = 0; i < 3; i++) {
            int sector = i + 1;
            if (compound.m_128441_("currentLapSector" + sector + "Ticks")) currentLapSectorTicks[i] = compound.m_128454_("currentLapSector" + sector + "Ticks");
            if (compound.m_128441_("personalBestSector" + sector + "Ticks")) personalBestSectorTicks[i] = compound.m_128454_("personalBestSector" + sector + "Ticks");
            if (compound.m_128441_("currentLapSector" + sector + "Status")) currentLapSectorStatuses[i] = compound.m_128451_("currentLapSector" + sector + "Status");
        }
        if (compound.m_128441_("pitTimingState")) pitTimingState = PitTimingState.byName(compound.m_128461_("pitTimingState"));
        if (compound.m_128441_("setup")) {
            CompoundTag setup = compound.m_128469_("setup");
            setCarSetup(new CarSetup(
                    setup.m_128459_("downforce"),
                    setup.m_128459_("aeroBalance"),
                    setup.m_128459_("steeringLock"),
                    setup.m_128459_("brakeBias"),
                    setup.m_128451_("gearRatio"),
                    setup.m_128459_("rearStability")
            ));
        }
        if (compound.m_128441_("raceCompletedLaps")) raceCompletedLaps = compound.m_128451_("raceCompletedLaps");
        if (compound.m_128441_("raceTotalElapsedTicks")) raceTotalElapsedTicks = compound.m_128454_("raceTotalElapsedTicks");
        if (compound.m_128441_("penaltyTicks")) penaltyTicks = compound.m_128454_("penaltyTicks");
        if (compound.m_128441_("raceCurrentLapStartGameTime")) raceCurrentLapStartGameTime = compound.m_128454_("raceCurrentLapStartGameTime");
        // An unknown skin key keeps the current skin.
        if (compound.m_128441_("skin")) {
            CarSkin skin = CarSkin.byKey(compound.m_128461_("skin"));
            if (skin != null) setSkin(skin);
        }
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128350_("wheelRotation", wheelRotation);
        compound.m_128350_("rearWheelRotation", rearWheelRotation);
        compound.m_128350_("steerAngle", steerAngle);
        compound.m_128350_("yawRate", yawRate);
        compound.m_128350_("bodyRoll", bodyRoll);
        compound.m_128350_("bodyPitch", bodyPitch);
        compound.m_128350_("wheelSpin", wheelSpin);
        compound.m_128350_("slipFactor", slipFactor);
        compound.m_128379_("spinOut", spinOut);
        compound.m_128350_("ersCharge", getErsCharge());
        compound.m_128405_("ersMode", getErsMode());
        compound.m_128405_("manualGear", getGear());
        compound.m_128379_("autoGearbox", isAutoGearbox());
        CompoundTag wheels = new CompoundTag();
        String[] keys = {"fl", "fr", "rl", "rr"};
        for (int i = 0; i < 4; i++) {
            TireCompound comp = getWheelCompound(i);
            // Wheels without a compound are left out of the tag, and loading turns them back into
            // -1.
            if (comp != null) wheels.m_128359_(keys[i], comp.key());
        }
        compound.m_128365_("wheels", wheels);
        // written too for older builds; new saves use tireWearByWheel below
        compound.m_128350_("tireWear", getTireWear());
        CompoundTag tireWearByWheel = new CompoundTag();
        tireWearByWheel.m_128350_("fl", getTireWear(0));
        tireWearByWheel.m_128350_("fr", getTireWear(1));
        tireWearByWheel.m_128350_("rl", getTireWear(2));
        tireWearByWheel.m_128350_("rr", getTireWear(3));
        compound.m_128365_("tireWearByWheel", tireWearByWheel);
        compound.m_128350_("tireWarmth", getTireWarmth());
        compound.m_128350_("rainSoak", getRainSoak());
        compound.m_128356_("lapTimerLastElapsedTicks", lapTimerLastElapsedTicks);
        compound.m_128356_("lapTimerBestElapsedTicks", lapTimerBestElapsedTicks);
        compound.m_128405_("lapSectorMask", lapSectorMask);
        compound.m_128356_("currentSectorStartGameTime", currentSectorStartGameTime);
        for (int i = 0; i < 3; i++) {
            int sector = i + 1;
            compound.m_128356_("currentLapSector" + sector + "Ticks", currentLapSectorTicks[i]);
            compound.m_128356_("personalBestSector" + sector + "Ticks", personalBestSectorTicks[i]);
            compound.m_128405_("currentLapSector" + sector + "Status", currentLapSectorStatuses[i]);
        }
        // Stored by enum name and read back with byName, so constant names form part of the save
        // format.
        compound.m_128359_("pitTimingState", pitTimingState.name());
        CarSetup setup = getCarSetup();
        CompoundTag setupTag = new CompoundTag();
        setupTag.m_128347_("downforce", setup.downforce());
        setupTag.m_128347_("aeroBalance", setup.aeroBalance());
        setupTag.m_128347_("steeringLock", setup.steeringLock());
        setupTag.m_128347_("brakeBias", setup.brakeBias());
        setupTag.m_128405_("gearRatio", setup.gearRatio());
        setupTag.m_128347_("rearStability", setup.rearStability());
        compound.m_128365_("setup", setupTag);
        compound.m_128405_("raceCompletedLaps", raceCompletedLaps);
        compound.m_128356_("raceTotalElapsedTicks", raceTotalElapsedTicks);
        compound.m_128356_("penaltyTicks", penaltyTicks);
        compound.m_128356_("raceCurrentLapStartGameTime", raceCurrentLapStartGameTime);
        // getSkin() must not return null here.
        compound.m_128359_("skin", getSkin().key());
    }

    // Car facing direction (x, z) for a given yaw in degrees.
    private static double[] facingVector(double yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        // Yaw 0 gives (0, 1), i.e. +Z, and yaw 90 gives about (-1, 0).
        return new double[]{-Math.sin(rad), Math.cos(rad)};
    }

    // Per-gear top speed, m/s, used by the auto-shift thresholds below.
    private static double maxSpeedForGear(int gear) {
        // The values are m/s, and each trailing note is the same speed in km/h (27.78 * 3.6 ≈
        // 100). Any gear outside 1..8 gets 16.7 m/s, about 60 km/h.
        return switch (gear) {
            case 1 -> 27.78;  // 100
            case 2 -> 36.11;  // 130
            case 3 -> 45.83;  // 165
            case 4 -> 55.56;  // 200
            case 5 -> 66.67;  // 240
            case 6 -> 77.78;  // 280
            case 7 -> 88.89;  // 320
            case 8 -> 102.78; // 370
            default -> 16.7;
        };
    }

    // Speed (km/h) above which auto gearbox shifts from gear to gear+1.
    private static double gearUpshiftKmh(int gear) {
        // Gear 8 and out-of-range gears never upshift, because no speed reaches Double.MAX_VALUE.
        // Gear 0 and negative gears are excluded here too.
        if (gear < 1 || gear >= 8) return Double.MAX_VALUE;
        // Gear 7 shifts earlier than the others. Gear 7 shifts at 88.89 * 3.6 * 0.86 ≈ 275.2 km/h,
        // while gear 1 shifts at 27.78 * 3.6 * 0.90 ≈ 90.0 km/h.
        double fraction = (gear == 7) ? 0.86 : 0.90;
        return maxSpeedForGear(gear) * 3.6 * fraction;
    }

    private static double gearDownshiftKmh(int gear) {
        // Gear 1 never downshifts for any speed of zero or more.
        if (gear <= 1) return -1.0;
        // Each downshift point sits below the upshift point of the gear beneath it, so the box
        // does not flap at one speed. For example, 2→1 happens at about 82.0 km/h but 1→2 at 90.0,
        // and 8→7 at about 262.4 but 7→8 at 275.2.
        return maxSpeedForGear(gear - 1) * 3.6 * 0.82; // 82% of previous gear's top speed
    }

    // Shifts up, then down, from the current gear until the speed fits the gear's range.
    private static int autoGearForSpeed(double speedKmh, int currentGear) {
        // A current gear of 0 or less counts as 1. Both loops stay within 1..8, and because of the
        // gap between shift points the down loop never undoes a step taken by the up loop.
        int gear = Math.max(1, currentGear);
        while (gear < 8 && speedKmh >= gearUpshiftKmh(gear)) gear++;
        while (gear > 1 && speedKmh < gearDownshiftKmh(gear)) gear--;
        return gear;
    }

    @Override
    protected void m_19956_(Entity passenger, MoveFunction moveFunction) {
        if (!this.m_20363_(passenger)) return;

        double[] forward = facingVector(this.m_146908_());
        double forwardX = forward[0];
        double forwardZ = forward[1];

        double rightX = forwardZ;
        double rightZ = -forwardX;

        // Seat offset from the car's origin.
        double localForward = 0.0;
        double localRight = 0.0; // left/right (0 = centerline)
        double localUp = 0.00;

        double targetX = this.m_20185_() + localForward * forwardX + localRight * rightX;
        // Seats the rider 0.04 blocks below the usual ride height. The local offsets are all zero,
        // so only the car's position and yaw move the seat.
        double targetY = this.m_20186_() + this.m_6048_() + passenger.m_6049_() - 0.04 + localUp;
        double targetZ = this.m_20189_() + localForward * forwardZ + localRight * rightZ;
        moveFunction.m_20372_(passenger, targetX, targetY, targetZ);
        // Rotation is reclamped every time the rider is positioned, as well as in m_7340_.
        clampRotation(passenger);
    }

    @Override
    public void m_7340_(Entity passenger) {
        clampRotation(passenger);
    }

    // In third person the local player's yaw may swing up to 105 degrees from the car's heading while the
    // body stays aligned with the car; otherwise the rider faces straight ahead.
    private void clampRotation(Entity passenger) {
        float carYaw = this.m_146908_();
        if (isLocalPlayerInThirdPerson(passenger)) {
            passenger.m_5618_(carYaw);
            float delta = Mth.m_14177_(passenger.m_146908_() - carYaw);
            // For example, a delta of 120 clamps to 105, which turns the yaw back by 15 degrees.
            float clamped = Mth.m_14036_(delta, -105f, 105f);
            // f_19859_ is moved by the same correction as the yaw so the gap between the two
            // values stays unchanged.
            passenger.f_19859_ += clamped - delta;
            passenger.m_146922_(passenger.m_146908_() + clamped - delta);
            passenger.m_5616_(passenger.m_146908_());
            return;
        }
        // Outside the local third-person view, the rider's yaw follows the car and pitch is forced
        // to 0.
        passenger.m_146922_(carYaw);
        passenger.f_19859_ = this.f_19859_;
        passenger.m_5618_(carYaw);
        passenger.m_5616_(carYaw);
        passenger.m_146926_(0f);
        passenger.f_19860_ = 0f;
    }

    private boolean isLocalPlayerInThirdPerson(Entity passenger) {
        // Returns false unless the level's f_46443_ flag is set, so the Minecraft client instance
        // is only reached in that case.
        if (!this.m_9236_().f_46443_) return false;
        if (passenger instanceof Player player && player.m_7578_()) {
            return !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
        }
        return false;
    }

    @Override
    public double m_6048_() {
        return 0.0;
    }

}
