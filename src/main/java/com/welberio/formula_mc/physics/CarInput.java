/*
 * Bundle of driver controls and environment data for the car physics, normalised in the compact
 * constructor by clamping ranges and swapping non-positive tuning values, null surfaces or a null
 * setup for defaults. The shorter public constructors chain downward, each filling in the next
 * missing argument, until the nineteen-argument form applies the steering deadzone and sets the
 * clutch to fully engaged with no launch. The with* methods build copies through the canonical
 * constructor, so the steer value is carried over without being rescaled again.
 */
package com.welberio.formula_mc.physics;

public record CarInput(
        double throttle,
        double steer,
        double slipstreamFactor,
        boolean boost,
        double maxForwardSpeed,
        double steerRampTime,
        double steerReturnTime,
        double engineRpm,
        // ERS boost mode, clamped to 0..2. Default 0.
        int ersBoostMode,
        // Per-wheel surface under each wheel. Default: TRACK on all four.
        SurfaceContact surfaceFL,
        SurfaceContact surfaceFR,
        SurfaceContact surfaceRL,
        SurfaceContact surfaceRR,
        // Whether the track is wet. Default false.
        boolean wet,
        // Whether the car is driving in turbulent air behind another car. Default false.
        boolean dirtyAir,
        // Whether the car touches the ground. Default true.
        boolean grounded,
        // Multiplier on tire grip. Default 1.0 (no penalty).
        double tireGrip,
        // ERS power as a fraction in [0, 1].
        double ersPowerFraction,
        // Driver setup; defaults to the balanced setup.
        CarSetup setup,
        // Start clutch engagement in [0, 1]. Default 1.0.
        double clutchEngagement,
        // 0 = no launch, otherwise the launch RPM clamped to 4000..15000.
        double launchRpm
) {
    /**
     * Fallbacks that the compact constructor substitutes when the matching component is zero or
     * negative; the shorter constructors pass them in directly.
     */
    public static final double DEFAULT_MAX_FORWARD_SPEED = 40.0;
    public static final double DEFAULT_STEER_RAMP_TIME = 0.34;
    public static final double DEFAULT_STEER_RETURN_TIME = 0.22;
    public static final double DEFAULT_ENGINE_RPM = 12000.0;
    /**
     * Steer magnitudes below this become 0, and larger ones are stretched so that 0.04..1.0 maps
     * onto 0..1, which keeps full lock reachable.
     */
    private static final double STEER_INPUT_DEADZONE = 0.04;

    /**
     * Runs for every instance, including each with* copy, so the ranges below hold for any
     * CarInput.
     */
    public CarInput {
        clutchEngagement = clamp(clutchEngagement, 0.0, 1.0);
        // A non-positive launch RPM means no launch and is stored as 0. A positive one is pulled
        // into range, e.g. 3000 becomes 4000 and 16000 becomes 15000.
        launchRpm = launchRpm > 0.0 ? clamp(launchRpm, 4000.0, 15000.0) : 0.0;
        throttle = clamp(throttle, -1.0, 1.0);
        // The deadzone is applied once, by the constructors below; the copy methods pass the
        // steer already rescaled.
        steer = clamp(steer, -1.0, 1.0);
        slipstreamFactor = clamp(slipstreamFactor, 0.0, 1.0);
        // Zero or negative is treated as unset and replaced by the default rather than clamped, so
        // passing 0 for maxForwardSpeed yields 40.0.
        if (maxForwardSpeed <= 0.0) {
            maxForwardSpeed = DEFAULT_MAX_FORWARD_SPEED;
        }
        if (steerRampTime <= 0.0) {
            steerRampTime = DEFAULT_STEER_RAMP_TIME;
        }
        if (steerReturnTime <= 0.0) {
            steerReturnTime = DEFAULT_STEER_RETURN_TIME;
        }
        if (engineRpm <= 0.0) {
            engineRpm = DEFAULT_ENGINE_RPM;
        }
        ersBoostMode = Math.max(0, Math.min(2, ersBoostMode));
        ersPowerFraction = clamp(ersPowerFraction, 0.0, 1.0);
        // Each slot falls back to TRACK on its own, so a caller may pass null for only some of the
        // four wheels.
        if (surfaceFL == null) surfaceFL = SurfaceContact.TRACK;
        if (surfaceFR == null) surfaceFR = SurfaceContact.TRACK;
        if (surfaceRL == null) surfaceRL = SurfaceContact.TRACK;
        if (surfaceRR == null) surfaceRR = SurfaceContact.TRACK;
        if (setup == null) setup = CarSetup.balanced();
        // tireGrip clamp: any non-positive value gets bumped to 1.0 (full grip).
        if (tireGrip <= 0.0) tireGrip = 1.0;
    }

    /**
     * Clamps steer to [-1, 1] before the deadzone so the rescaled value also stays in [-1, 1]. It
     * then delegates with clutchEngagement 1.0 and launchRpm 0.0. Example: steer 0.52 becomes
     * (0.52 - 0.04) / 0.96 = 0.5, and 0.03 becomes 0.
     */
    public CarInput(
            double throttle,
            double steer,
            double slipstreamFactor,
            boolean boost,
            double maxForwardSpeed,
            double steerRampTime,
            double steerReturnTime,
            double engineRpm,
            int ersBoostMode,
            SurfaceContact surfaceFL,
            SurfaceContact surfaceFR,
            SurfaceContact surfaceRL,
            SurfaceContact surfaceRR,
            boolean wet,
            boolean dirtyAir,
            boolean grounded,
            double tireGrip,
            double ersPowerFraction,
            CarSetup setup
    ) {
        this(
                throttle, applySteerDeadzone(clamp(steer, -1.0, 1.0)), slipstreamFactor, boost, maxForwardSpeed,
                steerRampTime, steerReturnTime, engineRpm, ersBoostMode, surfaceFL, surfaceFR, surfaceRL,
                surfaceRR, wet, dirtyAir, grounded, tireGrip, ersPowerFraction, setup,
                1.0, 0.0
        );
    }

    /**
     * Uses the neutral environment: TRACK under all four wheels, dry, clean air, grounded, grip
     * 1.0, ERS power 0.0 and the balanced setup. This and every shorter constructor below end in
     * the deadzone-applying form.
     */
    public CarInput(
            double throttle,
            double steer,
            double slipstreamFactor,
            boolean boost,
            double maxForwardSpeed,
            double steerRampTime,
            double steerReturnTime,
            double engineRpm,
            int ersBoostMode
    ) {
        this(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode,
                SurfaceContact.TRACK, SurfaceContact.TRACK,
                SurfaceContact.TRACK, SurfaceContact.TRACK,
                false, false, true, 1.0, 0.0, CarSetup.balanced()
        );
    }

    /**
     * Each shorter overload drops its last argument and supplies a default in turn: ERS boost mode
     * 0, then the engine RPM, steer return time, steer ramp time, max forward speed, boost false
     * and slipstream 0.0.
     */
    public CarInput(
            double throttle,
            double steer,
            double slipstreamFactor,
            boolean boost,
            double maxForwardSpeed,
            double steerRampTime,
            double steerReturnTime,
            double engineRpm
    ) {
        this(throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime, steerReturnTime, engineRpm, 0);
    }

    public CarInput(
            double throttle,
            double steer,
            double slipstreamFactor,
            boolean boost,
            double maxForwardSpeed,
            double steerRampTime,
            double steerReturnTime
    ) {
        this(throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime, steerReturnTime,
                DEFAULT_ENGINE_RPM, 0);
    }

    public CarInput(
            double throttle,
            double steer,
            double slipstreamFactor,
            boolean boost,
            double maxForwardSpeed,
            double steerRampTime
    ) {
        this(throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime, DEFAULT_STEER_RETURN_TIME,
                DEFAULT_ENGINE_RPM, 0);
    }

    public CarInput(double throttle, double steer, double slipstreamFactor, boolean boost, double maxForwardSpeed) {
        this(throttle, steer, slipstreamFactor, boost, maxForwardSpeed, DEFAULT_STEER_RAMP_TIME,
                DEFAULT_STEER_RETURN_TIME, DEFAULT_ENGINE_RPM, 0);
    }

    public CarInput(double throttle, double steer, double slipstreamFactor, boolean boost) {
        this(throttle, steer, slipstreamFactor, boost, DEFAULT_MAX_FORWARD_SPEED,
                DEFAULT_STEER_RAMP_TIME, DEFAULT_STEER_RETURN_TIME, DEFAULT_ENGINE_RPM, 0);
    }

    public CarInput(double throttle, double steer, double slipstreamFactor) {
        this(throttle, steer, slipstreamFactor, false, DEFAULT_MAX_FORWARD_SPEED,
                DEFAULT_STEER_RAMP_TIME, DEFAULT_STEER_RETURN_TIME, DEFAULT_ENGINE_RPM, 0);
    }

    public CarInput(double throttle, double steer) {
        this(throttle, steer, 0.0, false, DEFAULT_MAX_FORWARD_SPEED,
                DEFAULT_STEER_RAMP_TIME, DEFAULT_STEER_RETURN_TIME, DEFAULT_ENGINE_RPM, 0);
    }

    /**
     * Produce a copy with all four surface slots and the wet, dirty-air and
     * grounded flags replaced.
     */
    public CarInput withEnvironment(SurfaceContact fl, SurfaceContact fr,
                                    SurfaceContact rl, SurfaceContact rr, boolean wet,
                                    boolean dirtyAir, boolean grounded) {
        // Going through the canonical constructor carries steer, clutch and launch values over
        // unchanged. The nineteen-argument form would shrink steer again, turning a stored 0.5
        // into 0.46 / 0.96 ≈ 0.479, and would reset the clutch and launch. Null surfaces here
        // still become TRACK.
        return new CarInput(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode, fl, fr, rl, rr, wet, dirtyAir,
                grounded, tireGrip, ersPowerFraction, setup, clutchEngagement, launchRpm
        );
    }

    /** Copy with a substituted tire-grip multiplier. */
    public CarInput withTires(double tireGrip) {
        // A zero or negative grip comes back as 1.0, and values above 1.0 are kept as given.
        return new CarInput(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode, surfaceFL, surfaceFR, surfaceRL,
                surfaceRR, wet, dirtyAir, grounded, tireGrip, ersPowerFraction, setup,
                clutchEngagement, launchRpm
        );
    }

    /** Copy with a substituted ERS power fraction. */
    public CarInput withErsPowerFraction(double ersPowerFraction) {
        // The fraction is clamped to [0, 1], so 1.3 is stored as 1.0.
        return new CarInput(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode, surfaceFL, surfaceFR, surfaceRL,
                surfaceRR, wet, dirtyAir, grounded, tireGrip, ersPowerFraction, setup,
                clutchEngagement, launchRpm
        );
    }

    /** Copy with the given setup. */
    public CarInput withSetup(CarSetup setup) {
        return new CarInput(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode, surfaceFL, surfaceFR, surfaceRL,
                surfaceRR, wet, dirtyAir, grounded, tireGrip, ersPowerFraction, setup,
                clutchEngagement, launchRpm
        );
    }

    /**
     * Both arguments get the normal construction rules. For example, withStartClutch(1.2, 3500)
     * stores engagement 1.0 and launch RPM 4000, while an rpm of 0 or below disables the launch.
     */
    public CarInput withStartClutch(double engagement, double rpm) {
        return new CarInput(
                throttle, steer, slipstreamFactor, boost, maxForwardSpeed, steerRampTime,
                steerReturnTime, engineRpm, ersBoostMode, surfaceFL, surfaceFR, surfaceRL,
                surfaceRR, wet, dirtyAir, grounded, tireGrip, ersPowerFraction, setup,
                engagement, rpm
        );
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double applySteerDeadzone(double value) {
        double absolute = Math.abs(value);
        if (absolute < STEER_INPUT_DEADZONE) {
            return 0.0;
        }
        // Continuous at the edge: a magnitude of exactly 0.04 maps to 0 and 1.0 maps to 1.0, so
        // steer does not jump when leaving the deadzone.
        double rescaled = (absolute - STEER_INPUT_DEADZONE) / (1.0 - STEER_INPUT_DEADZONE);
        // Only the magnitude is scaled; copySign restores the original direction.
        return Math.copySign(rescaled, value);
    }
}
