/*
 * Driver car setup held as six values that the compact constructor snaps to a grid and then
 * clamps, so every instance, including the BALANCED, CORNERS and STRAIGHTS presets, lies on the
 * allowed steps. The derived methods turn these settings into front fractions and linear
 * multipliers for the physics, most of them set so the default value gives 1.0.
 */
package com.welberio.formula_mc.physics;

/**
 * Performance setup for one car. Values are rounded to their step and
 * clamped to their range on construction.
 *
 * <p>Units:
 * <ul>
 *   <li>{@code downforce}: 0..10 stepping 1.0</li>
 *   <li>{@code aeroBalance}: %front 45.0..49.0 stepping 0.5</li>
 *   <li>{@code steeringLock}: 18..24 stepping 1.0</li>
 *   <li>{@code brakeBias}: %front bias 54..62 stepping 0.5</li>
 *   <li>{@code gearRatio}: {@code -5..+5}</li>
 *   <li>{@code rearStability}: 0..10 stepping 1.0</li>
 * </ul>
 */
public record CarSetup(
        double downforce,
        double aeroBalance,
        double steeringLock,
        double brakeBias,
        int gearRatio,
        double rearStability
) {
    public static final double DEFAULT_DOWNFORCE = 5.0;
    public static final double DEFAULT_AERO_BALANCE = 46.5;
    public static final double DEFAULT_STEERING_LOCK = 21.0;
    public static final double DEFAULT_BRAKE_BIAS = 58.0;
    public static final int DEFAULT_GEAR_RATIO = 0;
    public static final double DEFAULT_REAR_STABILITY = 5.0;

    public static final CarSetup BALANCED = new CarSetup(
            DEFAULT_DOWNFORCE,
            DEFAULT_AERO_BALANCE,
            DEFAULT_STEERING_LOCK,
            DEFAULT_BRAKE_BIAS,
            DEFAULT_GEAR_RATIO,
            DEFAULT_REAR_STABILITY
    );
    public static final CarSetup CORNERS = new CarSetup(8.0, 47.5, 23.0, 57.0, -2, 4.0);
    public static final CarSetup STRAIGHTS = new CarSetup(2.0, 46.0, 20.0, 59.0, 4, 7.0);

    /**
     * Rounding happens before clamping: aeroBalance 46.3 becomes 46.5, and 50.2 rounds to 50.0 and
     * then clamps to 49.0. gearRatio is an int and is only clamped.
     */
    public CarSetup {
        downforce = clamp(roundToStep(downforce, 1.0), 0.0, 10.0);
        aeroBalance = clamp(roundToStep(aeroBalance, 0.5), 45.0, 49.0);
        steeringLock = clamp(roundToStep(steeringLock, 1.0), 18.0, 24.0);
        brakeBias = clamp(roundToStep(brakeBias, 0.5), 54.0, 62.0);
        gearRatio = Math.max(-5, Math.min(5, gearRatio));
        rearStability = clamp(roundToStep(rearStability, 1.0), 0.0, 10.0);
    }

    public static CarSetup balanced() { return BALANCED; }

    /**
     * Percentage to fraction, e.g. the default 46.5 gives 0.465.
     */
    public double aeroBalanceFront() {
        return aeroBalance / 100.0;
    }

    public double brakeBiasFront() {
        return brakeBias / 100.0;
    }

    /**
     * Linear in downforce: 0 gives 0.82, 5 gives 1.0 and 10 gives 1.18.
     */
    public double downforceMultiplier() {
        return 0.82 + (downforce * 0.036);
    }

    /**
     * Drag rises at half the downforce slope: 0.91 at 0, 1.0 at 5 and 1.09 at 10.
     */
    public double dragMultiplier() {
        return 0.91 + (downforce * 0.018);
    }

    /**
     * 2.5% per step, so -5 gives 0.875, 0 gives 1.0 and +5 gives 1.125.
     */
    public double gearRatioMultiplier() {
        return 1.0 + (gearRatio * 0.025);
    }

    /**
     * Falls as rearStability rises: 1.25 at 0, 1.0 at 5 and 0.75 at 10.
     * powerOversteerLeakMultiplier uses the same formula.
     */
    public double rearGripLossMultiplier() {
        return 1.25 - (rearStability * 0.05);
    }

    /**
     * Rises with rearStability from 0.75 at 0 to 1.35 at 10, and gives 1.05 rather than 1.0 at the
     * default 5.
     */
    public double rearYawDampingMultiplier() {
        return 0.75 + (rearStability * 0.06);
    }

    public double powerOversteerLeakMultiplier() {
        return 1.25 - (rearStability * 0.05);
    }

    /**
     * Math.round rounds halves upward, so 46.25 with step 0.5 becomes 92.5, which rounds to 93 and
     * gives 46.5.
     */
    private static double roundToStep(double value, double step) {
        return Math.round(value / step) * step;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
