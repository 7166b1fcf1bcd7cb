/*
 * Exercises the physics types on their own, with no game running. CarPhysics.tick is applied again
 * and again under one fixed CarInput, each call returning the next CarPhysicsState. The first two
 * tests check direction, braking, the sign of steering, reverse and the speed cap. The rest check
 * StartClutch's launch sequence, TireCompound lookups and its wet and cold grip, how CarSetup
 * rounds and clamps its fields and how its presets compare, and how CarInput clamps values and
 * fills in defaults.
 */
package com.welberio.formula_mc.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the driving job rests on, through the real physics classes. */
class CarPhysicsTest {

    /**
     * Feeds each returned state back in, giving the state after that many ticks under one
     * unchanged input.
     */
    private static CarPhysicsState drive(CarPhysicsState state, CarInput input, int ticks) {
        for (int i = 0; i < ticks; i++) {
            state = CarPhysics.tick(state, input);
        }
        return state;
    }

    @Test
    void throttleBrakeSteerAndReverse() {
        CarPhysicsState rest = new CarPhysicsState(0, 0, 0);
        CarPhysicsState moving = drive(rest, new CarInput(1, 0), 60);
        // Yaw 0 faces +Z: full throttle moves the car forward along it.
        assertTrue(moving.velocityZ() > 0.5, "forward: " + moving);
        assertEquals(0.0, moving.velocityX(), 1e-9);

        // Ten ticks at -1 from the moving state must cut its speed below 80%.
        CarPhysicsState braked = drive(moving, new CarInput(-1, 0), 10);
        assertTrue(braked.speed() < moving.speed() * 0.8, "brake: " + braked);

        // Positive steer must turn yaw positive and negative steer must turn it negative, each by
        // more than a degree in ten ticks.
        CarPhysicsState left = drive(moving, new CarInput(1, 0.5), 10);
        CarPhysicsState right = drive(moving, new CarInput(1, -0.5), 10);
        assertTrue(left.yawDegrees() > 1.0 && right.yawDegrees() < -1.0,
                left.yawDegrees() + " / " + right.yawDegrees());

        // From rest, -1 acts as reverse rather than as a brake.
        CarPhysicsState reverse = drive(rest, new CarInput(-1, 0), 100);
        assertTrue(reverse.velocityZ() < -0.1, "reverse: " + reverse);
    }

    @Test
    void speedStaysUnderMaxForwardSpeed() {
        // After 600 ticks (30 s) with the cap of 20.0, speed must settle between 15 and 20 blocks
        // a second.
        CarPhysicsState s = drive(new CarPhysicsState(0, 0, 0), new CarInput(1, 0, 0, false, 20.0), 600);
        // velocity is in blocks per tick, 20 ticks a second
        assertTrue(s.speed() * 20.0 <= 20.0 + 1e-6, "speed " + s.speed() * 20.0);
        assertTrue(s.speed() * 20.0 > 15.0);
    }

    @Test
    void startClutchEngagesOverTheReleaseTicks() {
        StartClutch clutch = new StartClutch();
        // At rest (0.0), the press arms the clutch; the release returns false and starts engaging
        // at the 9000 rpm launch speed.
        assertTrue(clutch.update(true, 0.0, 9000f));
        assertTrue(!clutch.update(false, 0.0, 9000f));
        assertTrue(clutch.isEngaging());
        assertEquals(9000f, clutch.launchRpm());
        // Engagement must never fall as advance is called, must reach 1.0 within 12 calls, and the
        // clutch must then stop engaging.
        double previous = StartClutch.engagement(clutch.releaseTicks());
        for (int i = 0; i < 12; i++) {
            clutch.advance();
            double now = StartClutch.engagement(clutch.releaseTicks());
            assertTrue(now >= previous);
            previous = now;
        }
        assertEquals(1.0, previous);
        assertTrue(!clutch.isEngaging());
        // A press while rolling does not engage it.
        assertTrue(!new StartClutch().update(true, 3.0));
        // From 4000 with these arguments, nextRpm rises by 600 to 4600.
        assertEquals(4600f, StartClutch.nextRpm(4000f, true, 1f));
    }

    @Test
    void tireCompoundsByKeyWetAndCold() {
        assertEquals(TireCompound.SOFT, TireCompound.byKey("SOFT"));
        assertNull(TireCompound.byKey("x"));
        assertEquals(TireCompound.HARD, TireCompound.byOrdinal(0));
        // Ordinal 0 is HARD, while an ordinal out of range falls back to MEDIUM.
        assertEquals(TireCompound.MEDIUM, TireCompound.byOrdinal(99));
        // Soft slicks on a wet track lose over half their dry grip; wet tyres keep at least their
        // dry grip.
        assertTrue(TireCompound.SOFT.effectiveGrip(true) < TireCompound.SOFT.effectiveGrip(false) * 0.5);
        assertTrue(TireCompound.WET.effectiveGrip(0.0, true) >= TireCompound.WET.dryGrip());
        assertTrue(TireCompound.SOFT.coldGrip() < 1.0);
    }

    @Test
    void setupRoundsClampsAndPresetsDiffer() {
        // 12.4 downforce becomes 10, 46.75 aero balance becomes 47, a lock of 30 becomes 24, brake
        // bias 50 becomes 54, gear 9 becomes 5 and stability -3 becomes 0.
        CarSetup s = new CarSetup(12.4, 46.75, 30, 50, 9, -3);
        assertEquals(10.0, s.downforce());
        assertEquals(47.0, s.aeroBalance());
        assertEquals(24.0, s.steeringLock());
        assertEquals(54.0, s.brakeBias());
        assertEquals(5, s.gearRatio());
        assertEquals(0.0, s.rearStability());
        assertTrue(CarSetup.CORNERS.downforce() > CarSetup.BALANCED.downforce());
        assertTrue(CarSetup.STRAIGHTS.downforce() < CarSetup.BALANCED.downforce());
        assertTrue(CarSetup.STRAIGHTS.gearRatio() > CarSetup.CORNERS.gearRatio());
    }

    @Test
    void inputClampsAndFillsDefaults() {
        // From these arguments, throttle 3 and steer -2 come out as 1 and -1, launch rpm comes out
        // as 15000, and the null, zero and negative entries give the defaults checked below.
        CarInput in = new CarInput(3, -2, 5, false, -1, 0, 0, 0, 7, null, null, null, null,
                false, false, true, 0, 2, null, 4, 20000);
        assertEquals(1.0, in.throttle());
        assertEquals(-1.0, in.steer());
        assertEquals(1.0, in.slipstreamFactor());
        assertEquals(CarInput.DEFAULT_MAX_FORWARD_SPEED, in.maxForwardSpeed());
        assertEquals(CarInput.DEFAULT_STEER_RAMP_TIME, in.steerRampTime());
        assertEquals(2, in.ersBoostMode());
        assertEquals(SurfaceContact.TRACK, in.surfaceRR());
        assertEquals(CarSetup.BALANCED, in.setup());
        assertEquals(1.0, in.tireGrip());
        assertEquals(1.0, in.clutchEngagement());
        assertEquals(15000.0, in.launchRpm());
        // A steer of 0.03 falls inside the deadzone and reads 0; 0.52 reads 0.5, and withTires and
        // withSetup(null) keep that 0.5 unchanged.
        assertEquals(0.0, new CarInput(0, 0.03).steer());
        assertEquals(0.5, new CarInput(0, 0.52).withTires(0.9).withSetup(null).steer(), 1e-12, "the deadzone applies once");
    }
}
