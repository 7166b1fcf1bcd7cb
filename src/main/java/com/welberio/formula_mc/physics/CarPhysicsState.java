/*
 * Snapshot of a car's motion and chassis state: planar velocity, heading, steering, ERS charge,
 * body attitude, accelerations and spin-out data. The shorter constructors chain toward the full
 * fourteen-component form and zero every omitted value except ersCharge, which the five- and
 * three-argument forms set to 100.0. No component is validated or clamped.
 */
package com.welberio.formula_mc.physics;

public record CarPhysicsState(
        double velocityX,
        double velocityZ,
        double yawDegrees,
        double yawRate,
        double steerAngle,
        double ersCharge,
        // Chassis roll and pitch in degrees.
        double bodyRollDeg,
        double bodyPitchDeg,
        double wheelSpin,
        // Longitudinal and lateral acceleration of the car body.
        double longAccel,
        double latAccel,
        double slipFactor,
        boolean spinOut,
        double spinCommit
) {
    /**
     * Leaves spinCommit at 0.0.
     */
    public CarPhysicsState(
            double velocityX,
            double velocityZ,
            double yawDegrees,
            double yawRate,
            double steerAngle,
            double ersCharge,
            double bodyRollDeg,
            double bodyPitchDeg,
            double wheelSpin,
            double longAccel,
            double latAccel,
            double slipFactor,
            boolean spinOut
    ) {
        this(velocityX, velocityZ, yawDegrees, yawRate, steerAngle, ersCharge,
                bodyRollDeg, bodyPitchDeg, wheelSpin, longAccel, latAccel, slipFactor, spinOut, 0.0);
    }

    /**
     * Drops the slip and spin-out data: slipFactor 0.0, spinOut false and spinCommit 0.0.
     */
    public CarPhysicsState(
            double velocityX,
            double velocityZ,
            double yawDegrees,
            double yawRate,
            double steerAngle,
            double ersCharge,
            double bodyRollDeg,
            double bodyPitchDeg,
            double wheelSpin,
            double longAccel,
            double latAccel
    ) {
        this(velocityX, velocityZ, yawDegrees, yawRate, steerAngle, ersCharge,
                bodyRollDeg, bodyPitchDeg, wheelSpin, longAccel, latAccel, 0.0, false, 0.0);
    }

    public CarPhysicsState(
            double velocityX,
            double velocityZ,
            double yawDegrees,
            double yawRate,
            double steerAngle,
            double ersCharge,
            double bodyRollDeg,
            double bodyPitchDeg,
            double wheelSpin
    ) {
        this(velocityX, velocityZ, yawDegrees, yawRate, steerAngle, ersCharge,
                bodyRollDeg, bodyPitchDeg, wheelSpin, 0.0, 0.0, 0.0, false, 0.0);
    }

    /**
     * Starts from a settled chassis, with roll, pitch, wheel spin and both accelerations at 0.0.
     */
    public CarPhysicsState(
            double velocityX,
            double velocityZ,
            double yawDegrees,
            double yawRate,
            double steerAngle,
            double ersCharge
    ) {
        this(velocityX, velocityZ, yawDegrees, yawRate, steerAngle, ersCharge, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    public CarPhysicsState(double velocityX, double velocityZ, double yawDegrees, double yawRate, double steerAngle) {
        this(velocityX, velocityZ, yawDegrees, yawRate, steerAngle, 100.0);
    }

    /**
     * Calls the six-argument form directly with yawRate and steerAngle at 0.0 and a full 100.0 ERS
     * charge.
     */
    public CarPhysicsState(double velocityX, double velocityZ, double yawDegrees) {
        this(velocityX, velocityZ, yawDegrees, 0.0, 0.0, 100.0);
    }

    /**
     * Magnitude of the horizontal velocity via Math.hypot, which avoids overflow when squaring.
     * For example, velocityX 3 and velocityZ 4 give 5. Heading plays no part, and the result is
     * never negative.
     */
    public double speed() {
        return Math.hypot(velocityX, velocityZ);
    }
}
