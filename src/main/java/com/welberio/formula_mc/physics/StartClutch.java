package com.welberio.formula_mc.physics;

/** Start-only clutch state. */
public final class StartClutch {
    public static final float IDLE_RPM = 4000.0f;

    /**
     * This holds the previous key state so that only a fresh press can engage the clutch.
     */
    private boolean pressedBefore;
    private boolean active;
    /**
     * -1 means no engagement is running, and 0 or more counts the ticks since release.
     */
    private int releaseTicks = -1;
    private float launchRpm = IDLE_RPM;

    /** Update from the key state, using idle RPM as the launch RPM. */
    public boolean update(boolean pressed, double speedMs) {
        return update(pressed, speedMs, IDLE_RPM);
    }

    /** In automatic mode the start lights hold the clutch instead of the key. */
    public boolean updateForMode(boolean automatic, boolean pressed,
                                 boolean lightsOn, double speedMs, float rpm) {
        return update(automatic ? lightsOn : pressed, speedMs, rpm);
    }

    /** Update with the RPM at the release frame, which becomes the launch RPM. */
    public boolean update(boolean pressed, double speedMs, float rpm) {
        // Releasing an active clutch starts the engagement count and stores the rpm at that moment
        // as the launch RPM.
        if (!pressed) {
            if (active) {
                releaseTicks = 0;
                launchRpm = rpm;
            }
            active = false;
        } else if (!pressedBefore && speedMs <= 0.5) {
            active = true;
            releaseTicks = -1;
        }
        pressedBefore = pressed;
        return active;
    }

    /** Clear all start-clutch state. */
    public void reset() {
        pressedBefore = false;
        active = false;
        releaseTicks = -1;
        launchRpm = IDLE_RPM;
    }

    public boolean isEngaging() {
        return releaseTicks >= 0;
    }

    public float launchRpm() {
        return launchRpm;
    }

    public int releaseTicks() {
        return releaseTicks;
    }

    /** Advance one physics tick while the engagement map is running. */
    public void advance() {
        // After a release the count runs from 0 to 11, so it resets to -1 on the twelfth call.
        // engagement(11) already returns 1.0.
        if (releaseTicks >= 0 && ++releaseTicks > 11) {
            releaseTicks = -1;
        }
    }

    /**
     * The curve is piecewise linear and continuous: tick 0 gives 0.40, 3 gives 0.65, 7 gives 0.85
     * and 10 gives 0.9625. Tick 11 or above, or a negative tick, gives full engagement.
     */
    public static double engagement(int ticks) {
        if (ticks < 0 || ticks >= 11) {
            return 1.0;
        }
        if (ticks <= 3) {
            return 0.40 + 0.25 * ticks / 3.0;
        }
        if (ticks <= 7) {
            return 0.65 + 0.20 * (ticks - 3) / 4.0;
        }
        return 0.85 + 0.15 * (ticks - 7) / 4.0;
    }

    /**
     * The rpm moves toward 14800 when the clutch is held with throttle, and toward idle otherwise.
     * It rises at most 600 per call and falls at most 900. For example, 4000 becomes 4600.
     */
    public static float nextRpm(float rpm, boolean clutch, float throttle) {
        float target;
        if (clutch && throttle > 0.0f) {
            target = 14800.0f;
        } else {
            target = IDLE_RPM;
        }
        float acceleration = target > rpm ? 600.0f : 900.0f;
        return rpm + Math.max(-acceleration, Math.min(acceleration, target - rpm));
    }
}
