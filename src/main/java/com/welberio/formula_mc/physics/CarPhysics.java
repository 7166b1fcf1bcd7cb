/*
 * Advances one car by one game tick and returns the result as a new CarPhysicsState. World
 * velocity in per-tick units is turned into body-frame forward (u) and lateral (v) speeds in m/s.
 * Five substeps then each run, in order: steering slew, the slip and spin-out state, aerodynamics,
 * wheel loads, drive and brake forces, per-wheel tyre forces, and integration with stability
 * assists. The result is rotated back to world axes. Last tick's longitudinal and lateral
 * acceleration are read back from the state to shift wheel loads. A Telemetry object, when
 * supplied, mostly holds values from the final substep.
 */
package com.welberio.formula_mc.physics;

@SuppressWarnings("unused")
public final class CarPhysics {

	//constants

	public static final double MAX_SPEED_FORWARD = 10.0;

	public static final double MAX_SPEED_REVERSE = 0.83;

	/**
	 * Converts per-tick velocities to m/s: at 20 ticks a second, 0.5 per tick is 10 m/s.
	 */
	private static final double MS_PER_TICK  = 20.0;
	private static final double TICK_DT      = 0.05;
	private static final int    SUBSTEPS     = 5;
	/**
	 * Each substep is 0.05 / 5 = 0.01 s.
	 */
	private static final double DT           = TICK_DT / SUBSTEPS;

	private static final double MASS         = 850.0;
	private static final double INERTIA_YAW  = 1200.0;

	private static final double WHEELBASE    = 3.40;
	private static final double CG_TO_FRONT  = 1.836;
	private static final double CG_TO_REAR   = 1.564;
	private static final double TRACK        = 1.62;

	private static final double CG_HEIGHT    = 0.30;

	private static final double GRAVITY      = 9.81;

	private static final double AIR_DENSITY  = 1.225;

	private static final double DRAG_AREA      = 1.45;
	private static final double LIFT_AREA      = 5.10;
	private static final double AERO_BALANCE_FRONT      = 0.465;

	private static final double DIRTY_AIR_DOWNFORCE_MULT = 0.65;
	private static final double SLIPSTREAM_DRAG_CUT      = 0.25;

	private static final double MU_PEAK       = 1.88;
	private static final double PACEJKA_B_FRONT = 14.0;
	private static final double PACEJKA_C_FRONT = 1.44;
	private static final double PACEJKA_E_FRONT = -1.0;
	private static final double PACEJKA_B_REAR = 16.0;
	private static final double PACEJKA_C_REAR = 1.24;
	private static final double PACEJKA_E_REAR = -0.5;

	private static final double LOAD_SENSITIVITY = 0.05;
	/**
	 * Equals MASS * GRAVITY / 4 (850 * 9.81 / 4), the static load on one wheel, so loadFactor is
	 * 1.0 at rest.
	 */
	private static final double WHEEL_LOAD_REF   = 2084.625;

	private static final double WET_GRIP_MULT = 0.70;

	private static final double SPIN_GRIP_MULT   = 0.85;

	private static final double POWER_OVERSTEER_LEAK = 0.35;

	private static final double LEAK_SPEED_LO = 25.0;

	private static final double LEAK_SPEED_HI = 60.0;

	private static final double HYBRID_POWER  = 810_000.0;
	private static final double ERS_POWER     = 130_000.0;
	/**
	 * The 680 kW base is always available; ERS adds up to 130 kW, scaled by ersPowerFraction.
	 */
	private static final double ENGINE_POWER  = HYBRID_POWER - ERS_POWER;
	private static final double GEAR_FORCE_SPEED_FRACTION = 0.85;

	private static final double TORQUE_MAP_SPIN_ALLOWANCE = 1.20;

	private static final double BRAKE_FORCE_MAX  = 55_000.0;

	private static final double BRAKE_BIAS_FRONT = 0.58;

	private static final double REVERSE_FORCE      = 9_000.0;
	private static final double ENGINE_BRAKE_FORCE = 2_200.0;

	private static final double TORQUE_MIN = 0.40;
	private static final double TORQUE_FULL_RPM = 10_000.0;
	private static final double GEAR_CAP_POW = 12.0;

	public static final double STEERING_WHEEL_LOCK_DEG = 210.0;
	public static final double STEERING_RATIO = 10.0;
	private static final double MAX_STEER_DEG = 21.0;
	private static final double STEER_HEAVY_COEF = 0.05;

	private static final double SELF_CENTER_SPEED_GAIN = 1.0 / 22.0;
	private static final double SELF_CENTER_MAX_GAIN = 4.0;

	private static final double STEER_LOCK_FALLOFF = 0.033;
	private static final double STEER_LOCK_MIN_DEG = 6.8;

	public static final double NOMINAL_TOP_SPEED_MS = 94.0;

	private static final double SLIP_SPEED_FRAC_LO = 0.55;
	private static final double SLIP_SPEED_FRAC_HI = 0.70;
	private static final double SLIP_ALPHA_ONSET = 0.20;
	private static final double SLIP_ALPHA_DEEP  = 0.45;
	private static final double SLIP_RISE_TAU    = 0.90;
	private static final double SLIP_MEASURE_TAU = 0.30;
	private static final double SLIP_DECAY_TAU  = 1.20;
	private static final double SLIP_RECOVER_TAU = 0.40;
	private static final double SLIP_REAR_GRIP_LOSS = 0.18;
	private static final double AERO_STALL_BETA = 0.440;
	private static final double AERO_YAW_STALL_BASE  = 0.30;
	private static final double AERO_YAW_STALL_REAR_EXTRA  = 0.15;
	private static final double SLIP_PROVOKE_CAP     = 0.60;
	private static final double SLIP_STEER_ONSET_GAS  = 0.95;

	private static final double SLIP_STEER_ONSET_LIFT = 0.95;
	private static final double SLIP_STEER_ONSET_WIDTH = 0.05;

	private static final double YAW_DAMP_SMALL_STEER  = 6500.0;

	private static final double REAR_TRACKING_YAW_DAMP = 4200.0;

	private static final double STRAIGHT_STABILITY_STEER      = 0.14;

	private static final double STRAIGHT_STABILITY_MIN_SPEED  = 55.0;
	private static final double STRAIGHT_STABILITY_FULL_SPEED = 80.0;

	private static final double STRAIGHT_STABILITY_MAX_BETA   = 0.220;

	private static final double STRAIGHT_STABILITY_TAU = 0.130;

	private static final double SPINOUT_TRIGGER      = 0.75;

	private static final double SPINOUT_MIN_SPEED_GATE = 0.15;

	private static final double SPINOUT_COMMIT_TIME    = 0.40;

	private static final double SPINOUT_RELEASE_SPEED  = 2.0;

	private static final double SPINOUT_REAR_GRIP_MULT  = 0.35;

	private static final double SPINOUT_FRONT_GRIP_MULT = 1.00;

	private static final double SPINOUT_BRAKE_FORCE     = 10_000.0;
	private static final double BLEND_LO = 2.0;

	private static final double BLEND_HI = 8.0;

	private static final double ROLL_DEG_PER_G  = 0.90;
	private static final double ROLL_MAX_DEG    = 3.2;
	private static final double PITCH_DEG_PER_G = 0.55;

	private static final double PITCH_MAX_DEG   = 2.4;
	private static final double ATTITUDE_LAG    = 0.12;
	/**
	 * Caps in m/s: 10 * 20 = 200 forward and 0.83 * 20 = 16.6 in reverse.
	 */
	private static final double HARD_CAP_MS = MAX_SPEED_FORWARD * MS_PER_TICK;
	private static final double REVERSE_CAP_MS = MAX_SPEED_REVERSE * MS_PER_TICK;
	/**
	 * Indices below RL are front wheels; RL and RR are the driven rear wheels.
	 */
	private static final int FL = 0, FR = 1, RL = 2, RR = 3;

	/**
	 * Wheel positions relative to the centre of gravity: X is positive forward, Y is negative on
	 * the left wheels. These signs feed the yaw moment sum and the per-wheel velocities.
	 */
	private static final double[] WHEEL_X = {  CG_TO_FRONT,  CG_TO_FRONT,
			-CG_TO_REAR, -CG_TO_REAR };
	private static final double[] WHEEL_Y = { -TRACK / 2,  TRACK / 2,
			-TRACK / 2,  TRACK / 2 };

	//telemetry

	public static final class Telemetry {
		/**
		 * Body-frame speeds in m/s and yaw rate in deg/s, written once after all substeps.
		 */
		public double uMs, vMs, yawRateDegS;
		public double steerDeg, steerLimitDeg;
		public double downforceN, dragN;
		public final double[] wheelLoadN  = new double[4];
		public final double[] slipDeg    = new double[4];
		public final double[] gripUse    = new double[4];
		public double driveN, brakeN, leakN;
		public int    spinSubsteps;
		public double slipFactor;
		public boolean spinOut;
		public double aeroStallFrac;

		/**
		 * spinSubsteps is the only field that is incremented across substeps; every other field is
		 * assigned, so only the counter needs clearing.
		 */
		void reset() { spinSubsteps = 0; }
	}

	private CarPhysics() {}

	public static CarPhysicsState tick(CarPhysicsState state, CarInput input) {
		return tick(state, input, null);
	}

	public static CarPhysicsState tick(CarPhysicsState state, CarInput input,
									   Telemetry telemetry) {
		// Falls back to the balanced setup when no input is given.
		CarSetup setup = input == null ? CarSetup.balanced() : input.setup();
		double yaw   = Math.toRadians(state.yawDegrees());
		double vxWorld = state.velocityX() * MS_PER_TICK;
		double vzWorld = state.velocityZ() * MS_PER_TICK;
		double sinYaw = Math.sin(yaw);
		double cosYaw = Math.cos(yaw);
		// body frame: u forward, v lateral
		double u = -vxWorld * sinYaw + vzWorld * cosYaw;
		double v = -vxWorld * cosYaw - vzWorld * sinYaw;
		// Yaw rate is stored in deg/s but integrated in rad/s.
		double r     = Math.toRadians(state.yawRate());
		double steerDeg = state.steerAngle();
		double roll      = state.bodyRollDeg();
		double pitch     = state.bodyPitchDeg();
		double wheelSpin = state.wheelSpin();
		double slipFactor       = state.slipFactor();
		boolean spinOut = state.spinOut();
		double spinCommit  = state.spinCommit();
		double ax        = state.longAccel();
		double ay        = state.latAccel();
		// Surface order must match the FL, FR, RL, RR indices.
		SurfaceContact[] surf = {
				input.surfaceFL(), input.surfaceFR(),
				input.surfaceRL(), input.surfaceRR() };
		double gripWeather = input.wet() ? WET_GRIP_MULT : 1.0;

		if (telemetry != null) telemetry.reset();

		for (int step = 0; step < SUBSTEPS; step++) {
			double speed = Math.hypot(u, v);
			double q = 0.5 * AIR_DENSITY * speed * speed;
			double rearLat = v - r * CG_TO_REAR;
			// The 0.4 m/s added to the forward speed keeps the angle defined and small near
			// standstill.
			double alphaRearAxle = Math.atan2(Math.abs(rearLat), Math.abs(u) + 0.4);
			double beta = Math.atan2(Math.abs(v), Math.abs(u) + 0.4);
			// Zero below 0.55 * 94 = 51.7 m/s and one at 65.8 m/s; 58.75 m/s gives 0.5.
			double speedGate = clamp01((speed - SLIP_SPEED_FRAC_LO * NOMINAL_TOP_SPEED_MS)
					/ ((SLIP_SPEED_FRAC_HI - SLIP_SPEED_FRAC_LO) * NOMINAL_TOP_SPEED_MS));
			double throttleGate = clamp01((input.throttle() - 0.2) / 0.5);
			double steerLimitDeg = setup.steeringLock();
			// Lock shrinks with speed, with a floor of 6.8 degrees: a 21 degree lock at u = 50
			// becomes 21 / 2.65 = 7.9 degrees.
			steerLimitDeg = Math.max(STEER_LOCK_MIN_DEG,
					steerLimitDeg / (1.0 + Math.abs(u) * STEER_LOCK_FALLOFF));
			// Zero below a rear slip angle of 0.1 rad and full at 0.25 rad.
			double slideOpen = clamp01((alphaRearAxle - SLIP_ALPHA_ONSET * 0.5)
					/ 0.15);
			// As the rear slides, the usable lock grows back toward the full setup lock.
			double openedLimitDeg = steerLimitDeg + (setup.steeringLock() - steerLimitDeg) * slideOpen;
			boolean inSlide = slideOpen > 0.3;
			// True when the steer input has the same sign as the rear axle's lateral velocity.
			boolean counterCmd = input.steer() * rearLat > 0.0;
			// The wider limit applies only when countersteering in a slide, or during a spin-out.
			boolean lockOpen = (counterCmd && inSlide) || spinOut;

			double targetSteerDeg = input.steer()
					* (lockOpen ? openedLimitDeg : steerLimitDeg);
			double heavy = 1.0 / (1.0 + Math.abs(u) * STEER_HEAVY_COEF);
			// Winding sweeps the full lock in steerRampTime and gets heavier with speed: at u =
			// 20, heavy is 0.5.
			double windRate = (setup.steeringLock() / input.steerRampTime()) * heavy;
			double centerGain = Math.min(SELF_CENTER_MAX_GAIN,
					1.0 + Math.abs(u) * SELF_CENTER_SPEED_GAIN);
			double returnRate = setup.steeringLock() / input.steerReturnTime();

			double slideReturnRate = returnRate * centerGain;
			boolean towardCentre = Math.abs(targetSteerDeg) < Math.abs(steerDeg)
					|| targetSteerDeg * steerDeg < 0.0;
			// Moving toward centre uses at least the return rate; in a slide, the return rate is
			// multiplied by up to 4 by speed.
			double rate = lockOpen ? Math.max(slideReturnRate, windRate)
					: towardCentre ? Math.max(returnRate, windRate)
					: windRate;
			double steerDiff = targetSteerDeg - steerDeg;
			double steerStep = Math.min(Math.abs(steerDiff), rate * DT);
			// When the wheel crosses centre, it stops at zero this substep and continues to the
			// other side on the next.
			if (targetSteerDeg * steerDeg < 0.0) {
				steerStep = Math.min(steerStep, Math.abs(steerDeg));
			}
			steerDeg += Math.signum(steerDiff) * steerStep;
			steerDeg = clamp(steerDeg, -openedLimitDeg, openedLimitDeg);
			double steerRad = Math.toRadians(steerDeg);
			double[] delta = ackermann(steerRad);
			// Measured against the speed-reduced limit, so it saturates at 1 even when the lock
			// has opened.
			double steerFrac = clamp01(Math.abs(steerDeg) / steerLimitDeg);
			double onGas = clamp01((input.throttle() - 0.1) / 0.3);
			// Both constants are 0.95, so the onset is 0.95 whatever the throttle.
			double steerOnset = SLIP_STEER_ONSET_LIFT
					- (SLIP_STEER_ONSET_LIFT - SLIP_STEER_ONSET_GAS) * onGas;
			boolean counterSteering = Math.abs(input.steer()) > 0.1 && input.steer() * r < -0.001;
			// Ramps from 0 at 95% of lock to 1 at full lock; countersteering against the yaw rate
			// disables it.
			double steerGate = counterSteering ? 0.0
					: clamp01((steerFrac - steerOnset) / SLIP_STEER_ONSET_WIDTH);
			double destabGate = speedGate * steerGate;

			// The slip state and spin-out only change while grounded.
			if (input.grounded()) {
				// Zero below 0.20 rad of rear slip and full at 0.45 rad, faded in between 4 and 8
				// m/s.
				double slideDepth = clamp01((alphaRearAxle - SLIP_ALPHA_ONSET)
						/ (SLIP_ALPHA_DEEP - SLIP_ALPHA_ONSET))
						* clamp01((speed - 4.0) / 4.0);
				// Tyre grip of 1 or more gives full resistance of 1; lower grip is not reduced
				// below 1/tireGrip.
				double tireProvokeResist = clamp(1.0 / input.tireGrip(), 0.0, 1.0);
				double provocation = SLIP_PROVOKE_CAP * speedGate * steerGate * tireProvokeResist;
				double target = Math.max(slideDepth, provocation);
				// First-order lag toward the target. A measured slide rises with a 0.3 s time
				// constant and a provoked one with 0.9 s: DT / 0.3 closes about 3.3% of the gap
				// per substep.
				if (target > slipFactor) {
					double riseTau = slideDepth >= provocation
							? SLIP_MEASURE_TAU : SLIP_RISE_TAU;
					slipFactor += (target - slipFactor) * Math.min(1.0, DT / riseTau);
				} else {
					boolean lifted = input.throttle() <= 0.05;
					boolean steeringIntoTurn = Math.abs(input.steer()) > 0.1
							&& input.steer() * r > 0.001;
					// Recovery slows to 1.2 s while on throttle and steering into the yaw;
					// otherwise it is 0.4 s.
					double tau = (!lifted && steeringIntoTurn)
							? SLIP_DECAY_TAU : SLIP_RECOVER_TAU;
					slipFactor += (target - slipFactor) * Math.min(1.0, DT / tau);
				}
				// spinCommit accumulates 0.01 s per qualifying substep. 0.4 s is 40 substeps, or 8
				// ticks. canStart is only needed to begin the count, and any break resets it to
				// zero.
				boolean committing = slipFactor > SPINOUT_TRIGGER
						&& input.throttle() > 0.30
						&& steerGate > 0.0
						&& input.steer() * r > 0.001;
				boolean canStart = speedGate >= SPINOUT_MIN_SPEED_GATE;
				spinCommit = committing && (spinCommit > 0.0 || canStart)
						? spinCommit + DT : 0.0;
				if (!spinOut && spinCommit >= SPINOUT_COMMIT_TIME) spinOut = true;
				// A spin-out pins slipFactor at 1 until speed drops below 2 m/s with the throttle
				// released.
				if (spinOut) {
					slipFactor = 1.0;
					if (speed < SPINOUT_RELEASE_SPEED && input.throttle() <= 0.05) spinOut = false;
				}
			}
			// At full slip with destabGate and the multiplier at 1, rear grip drops to 0.82; a
			// spin-out further scales it by 0.35.
			double rearSlipGripMult = (1.0 - SLIP_REAR_GRIP_LOSS
					* setup.rearGripLossMultiplier() * slipFactor * slipFactor * destabGate)
					* (spinOut ? SPINOUT_REAR_GRIP_MULT : 1.0);
			double frontSlipGripMult = spinOut ? SPINOUT_FRONT_GRIP_MULT : 1.0;
			double downforceFront     = 0.0;
			double downforceRear      = 0.0;
			double dragX     = 0.0;
			double dragY     = 0.0;
			// Dirty air keeps 65% of downforce.
			double liftArea = LIFT_AREA * setup.downforceMultiplier()
					* (input.dirtyAir()
					? DIRTY_AIR_DOWNFORCE_MULT
					: 1.0);
			double aeroBalanceFront = setup.aeroBalanceFront();
			double yawStall = clamp01(beta / AERO_STALL_BETA);
			// yawStall becomes (beta / 0.44) squared times destabGate times slipFactor. The front
			// loses up to 30% of its downforce and the rear up to 45%.
			yawStall *= yawStall * destabGate * slipFactor;
			double stallBase  = AERO_YAW_STALL_BASE * yawStall;
			double stallRearExtra  = AERO_YAW_STALL_REAR_EXTRA * yawStall;
			downforceFront = q * liftArea * aeroBalanceFront * (1.0 - stallBase);
			downforceRear = q * liftArea * (1.0 - aeroBalanceFront) * (1.0 - stallBase
					- stallRearExtra);
			if (telemetry != null && step == SUBSTEPS - 1) {
				telemetry.aeroStallFrac = stallBase + stallRearExtra;
			}
			// A full slipstream cuts drag area by 25%.
			double dragArea = DRAG_AREA * setup.dragMultiplier()
					* (1.0 - SLIPSTREAM_DRAG_CUT * input.slipstreamFactor());
			// Each component is 0.5 * rho * A * speed * component, so the total opposes velocity
			// with magnitude 0.5 * rho * A * speed squared.
			dragX = -0.5 * AIR_DENSITY * dragArea * speed * u;
			dragY = -0.5 * AIR_DENSITY * dragArea * speed * v;
			// The loads stay zero when airborne, and the tyre loop below is skipped.
			double[] fz = new double[4];
			boolean grounded = input.grounded();
			if (grounded) {
				// At rest, the front axle carries 1.564 / 3.4 = 46% of 8338.5 N, about 3836 N.
				// Braking (negative ax) moves load forward.
				double fzFrontAxle = (MASS * GRAVITY) * (CG_TO_REAR / WHEELBASE)
						+ downforceFront - MASS * ax * CG_HEIGHT / WHEELBASE;
				double fzRearAxle  = (MASS * GRAVITY) * (CG_TO_FRONT / WHEELBASE)
						+ downforceRear  + MASS * ax * CG_HEIGHT / WHEELBASE;
				// Positive ay loads the left wheels (FL, RL) and unloads the right; each wheel's
				// load is floored at zero.
				double latShift = MASS / 2 * ay * CG_HEIGHT / TRACK;
				fz[FL] = Math.max(0.0, fzFrontAxle / 2 + latShift);
				fz[FR] = Math.max(0.0, fzFrontAxle / 2 - latShift);
				fz[RL] = Math.max(0.0, fzRearAxle / 2 + latShift);
				fz[RR] = Math.max(0.0, fzRearAxle / 2 - latShift);
			}
			double power = ENGINE_POWER + ERS_POWER * input.ersPowerFraction();
			// Uses the larger of total and forward speed, so a sideways slide also limits power.
			double limiterSpeed = Math.max(speed, Math.abs(u));
			double driveRear = 0.0;
			double brakeTotal = 0.0;
			double cmd = input.throttle();
			if (cmd > 1e-4) {
				// Positive throttle while rolling backward acts as a brake.
				if (u < -0.1) {
					brakeTotal = cmd * BRAKE_FORCE_MAX;
				} else {
					double torque = torqueFactor(input.engineRpm());
					// A launch rpm overrides the torque curve: 4000 rpm gives 0.25 and 14800 rpm
					// gives 1.0.
					if (input.launchRpm() > 0.0) {
						torque = 0.25
								+ 0.75
								* clamp01((input.launchRpm() - 4000.0)
								/ 10800.0);
					}
					// Force is capped by the gear's speed (the constant-force region) and by power
					// / speed, with speed floored at 3 m/s.
					double gearForce = power * torque
							/ (GEAR_FORCE_SPEED_FRACTION * gearCap(input));
					double powerForce = power * torque / Math.max(limiterSpeed,
							3.0);
					double force = Math.min(gearForce, powerForce);
					// Cuts drive sharply near the gear cap: at 90% of gearCap, headroom is 1 -
					// 0.9^12 = 0.72.
					double headroom = clamp01(1.0 - Math.pow(
							clamp01(limiterSpeed / gearCap(input)),
							GEAR_CAP_POW));
					// Split evenly between the two rear wheels.
					driveRear = cmd * force
							* headroom
							* input.clutchEngagement()
							/ 2.0;
				}
			} else if (cmd < -1e-4) {
				if (u > 0.1) {
					brakeTotal = -cmd * BRAKE_FORCE_MAX;
				} else {
					// Reverse drive fades linearly to zero at 16.6 m/s.
					double headroom = clamp01(1.0 - Math.abs(u)
							/ REVERSE_CAP_MS);
					driveRear = cmd * REVERSE_FORCE
							* headroom
							* input.clutchEngagement()
							/ 2.0;
				}
			} else if (u > 0.5) {
				// Engine braking while coasting ramps to the full 2200 N at 30 m/s.
				driveRear = -ENGINE_BRAKE_FORCE
						* Math.min(1.0, u / 30.0)
						* input.clutchEngagement() / 2.0;
			}
			if (spinOut) {
				driveRear = Math.min(driveRear, 0.0);
				// During a spin-out, positive drive is cut, and braking is at least 10 kN at or
				// below 15 m/s, fading to zero at 45 m/s.
				double brakeRamp = clamp01((45.0 - speed) / 30.0);
				brakeTotal = Math.max(brakeTotal, SPINOUT_BRAKE_FORCE * brakeRamp);
			}

			double sumFx = dragX;
			double sumFy = dragY;
			double sumMz = 0.0;
			double maxSpin = 0.0;
			if (grounded) {
				for (int i = 0; i < 4; i++) {
					// Contact-patch velocity includes the yaw rate's contribution at each wheel
					// position.
					double uw = u - r * WHEEL_Y[i];
					double vw = v + r * WHEEL_X[i];
					double cosD = Math.cos(delta[i]);
					double sinD = Math.sin(delta[i]);
					// Rotated into the wheel's own frame using its Ackermann steer angle.
					double wheelLat = vw * cosD - uw * sinD;
					double wheelLong = uw * cosD + vw * sinD;
					double alpha = Math.atan2(wheelLat, Math.abs(wheelLong) + 0.4);
					boolean front = i < RL;
					// Heavier wheels grip proportionally less: twice the reference load gives
					// 0.95. The factor is kept within 0.6 to 1.1.
					double loadFactor = clamp(1.0 - LOAD_SENSITIVITY
									* (fz[i] - WHEEL_LOAD_REF) / WHEEL_LOAD_REF,
							0.6, 1.1);
					double mu = MU_PEAK * surf[i].grip() * gripWeather
							* input.tireGrip()
							* loadFactor
							* (front ? frontSlipGripMult
							: rearSlipGripMult);
					double capForce = mu * fz[i];
					double b = front ? PACEJKA_B_FRONT : PACEJKA_B_REAR;
					double c = front ? PACEJKA_C_FRONT : PACEJKA_C_REAR;
					double e = front ? PACEJKA_E_FRONT : PACEJKA_E_REAR;
					// Pacejka lateral curve scaled by the grip cap; the leading minus makes the
					// force oppose the slip angle.
					double fy = -capForce * Math.sin(c * Math.atan(b * alpha
							- e * (b * alpha - Math.atan(b * alpha))));
					double fx = 0.0;
					boolean driven = i >= RL;
					double tcAllowed = -1.0;
					if (driven && driveRear > 0.0) {
						double fyNeed = Math.min(Math.abs(fy), capForce * 0.98);
						// Friction-circle room left for drive after lateral demand, scaled to 96%.
						double fxAllowed = 0.96 * Math.sqrt(Math.max(0.0, capForce * capForce
								- fyNeed * fyNeed));
						double launch = clamp01(1.0 - Math.abs(u) / 15.0);
						// Allowance is 1.2 at standstill, falling to 1.0 by 15 m/s. It shrinks to
						// nothing once lateral force uses 60% of the cap.
						double allowBase = 1.0 + (TORQUE_MAP_SPIN_ALLOWANCE - 1.0) * launch;
						double slipAllow = 1.0 + (allowBase - 1.0)
								* Math.max(0.0, 1.0 - fyNeed / (0.6 * Math.max(capForce, 1.0)));
						double commit = steerGate;
						// Quadratic ramp from 25 to 60 m/s. The leak lets some drive exceed the
						// traction limit when steering at full lock, capped at 45% of the grip
						// cap.
						double leakSpeed = clamp01((Math.abs(u) - LEAK_SPEED_LO)
								/ (LEAK_SPEED_HI - LEAK_SPEED_LO));
						leakSpeed *= leakSpeed;
						double leak = Math.min(POWER_OVERSTEER_LEAK * setup.powerOversteerLeakMultiplier()
										* commit * leakSpeed * driveRear,
								0.45 * capForce);
						tcAllowed = fxAllowed;
						fx += Math.min(driveRear, Math.max(slipAllow * fxAllowed, leak));
						if (telemetry != null && step == SUBSTEPS - 1) telemetry.leakN = leak;
					} else if (driven) {
						fx += driveRear;
					}
					if (brakeTotal > 0.0) {
						double brakeBiasFront = setup.brakeBiasFront();
						// A front bias of 0.58 gives each front wheel 29% of total brake force and
						// each rear wheel 21%.
						double share = (i < RL ? brakeBiasFront
								: 1.0 - brakeBiasFront) / 2.0;
						double brakeDemand = brakeTotal * share;
						double fyNeedBrk = Math.min(Math.abs(fy), capForce * 0.95);
						double room = Math.sqrt(Math.max(0.0, capForce * capForce
								- fyNeedBrk * fyNeedBrk));
						// Braking is limited to the room left after lateral force, up to 98% at
						// the front and 105% at the rear.
						double absLimit = (i < RL ? 0.98 : 1.05) * room;
						brakeDemand = Math.min(brakeDemand, absLimit);
						// uw / 0.5 fades the brake near zero speed and flips its direction when
						// rolling backward.
						fx -= brakeDemand * clamp(uw / 0.5, -1.0, 1.0);
					}
					// Rolling resistance is also signed by the wheel's forward speed, plus a term
					// linear in speed from the surface.
					double resist = surf[i].rollResist() * fz[i] * clamp(uw / 0.5, -1.0, 1.0)
							+ surf[i].speedDrag() * fz[i] * uw / 10.0;

					double fxDrive = fx;
					double demand = Math.hypot(fx, fy);
					// Scales the combined force back onto the friction circle. If drive exceeded
					// the allowance by more than 2% plus 1 N, the wheel counts as spinning and
					// loses a further 15%.
					if (demand > capForce && demand > 1e-6) {
						double scale = capForce / demand;
						fx *= scale;
						fy *= scale;
						if (driven && cmd > 0.0 && driveRear > 0.0 && tcAllowed >= 0.0
								&& fxDrive > tcAllowed * 1.02 + 1.0) {
							double spin = clamp01((demand - capForce) / Math.max(capForce, 1.0));
							maxSpin = Math.max(maxSpin, spin);
							fx *= SPIN_GRIP_MULT;
							fy *= SPIN_GRIP_MULT;
							if (telemetry != null) telemetry.spinSubsteps++;
						}
					}
					// Resistance is applied after the friction-circle scaling, so it is never
					// scaled down.
					fx -= resist;

					if (telemetry != null && step == SUBSTEPS - 1) {
						telemetry.wheelLoadN[i] = fz[i];
						telemetry.slipDeg[i] = Math.toDegrees(alpha);
						telemetry.gripUse[i] = capForce > 1.0 ? Math.abs(fy) / capForce : 0.0;
					}

					// Rotated back from the wheel frame to the body frame before summing forces
					// and the yaw moment.
					double fxBody = fx * cosD - fy * sinD;
					double fyBody = fx * sinD + fy * cosD;
					sumFx += fxBody;
					sumFy += fyBody;
					sumMz += WHEEL_X[i] * fyBody - WHEEL_Y[i] * fxBody;
				}
				// Damps yaw harder the closer the wheel is to straight ahead.
				sumMz -= YAW_DAMP_SMALL_STEER * r
						* (1.0 - steerFrac);

				double tireTrackingGate = clamp01((input.tireGrip() - 0.35) / 0.65);
				// Extra rear yaw damping applies only when not destabilised, when slipFactor is
				// under 0.35, and when tyre grip is above 0.35.
				double trackingGate = (1.0 - destabGate)
						* (1.0 - clamp01(slipFactor / 0.35))
						* tireTrackingGate;
				sumMz -= REAR_TRACKING_YAW_DAMP
						* setup.rearYawDampingMultiplier()
						* r * trackingGate;
			}

			//integrate
			ax = sumFx / MASS;
			// ax and ay are kept for the next substep's load transfer and returned in the state.
			ay = sumFy / MASS;

			// The new yaw rate is used right away in the lateral update (semi-implicit Euler).
			double rDyn = r + (sumMz / INERTIA_YAW) * DT;
			double vDyn = v + (ay - u * rDyn) * DT;

			// Kinematic bicycle model used at low speed. The blend weight is 0 below 2 m/s and 1
			// above 8 m/s, and it is always dynamic when airborne.
			double rKin = u * Math.tan(steerRad) / WHEELBASE;
			double vKin = rKin * CG_TO_REAR;

			double w = grounded ? clamp01((Math.hypot(u, v) - BLEND_LO)
					/ (BLEND_HI - BLEND_LO))
					: 1.0;
			r = w * rDyn + (1.0 - w) * rKin;
			v = w * vDyn + (1.0 - w) * vKin;

			double uBefore = u;
			u += (ax + v * r) * DT;

			// If u changes sign while braking against motion or coasting, it stops at zero instead
			// of reversing.
			if (uBefore != 0.0
					&& Math.signum(u) != Math.signum(uBefore)
					&& ((cmd < 0.0 && uBefore > 0.0)
					|| (cmd > 0.0 && uBefore < 0.0)
					|| Math.abs(cmd) < 1e-4)) {
				u = 0.0;
			}

			u = clamp(u, -HARD_CAP_MS, HARD_CAP_MS);
			v = clamp(v, -HARD_CAP_MS, HARD_CAP_MS);
			// Yaw rate is limited to 3.5 rad/s.
			r = clamp(r, -3.5, 3.5);

			double speedNorm = Math.hypot(u, v);
			// Rescales the combined speed so the per-axis clamps cannot exceed the cap diagonally.
			if (speedNorm > HARD_CAP_MS) {
				u *= HARD_CAP_MS / speedNorm;
				v *= HARD_CAP_MS / speedNorm;
			}
			// Straight-line assist: above 55 m/s (full at 80) with near-zero steer, it pulls the
			// slip angle toward zero with a 0.13 s time constant. It turns the heading toward the
			// velocity and damps yaw rate by 85% of the same fraction.
			if (grounded && !spinOut
					&& input.throttle() > 0.2
					&& Math.abs(u) > 1.0
					&& Math.abs(input.steer()) < STRAIGHT_STABILITY_STEER
					&& slipFactor < 0.18) {

				double betaNow = Math.atan2(v, u);
				if (Math.abs(betaNow) < STRAIGHT_STABILITY_MAX_BETA) {
					double speedAssist = clamp01((speedNorm - STRAIGHT_STABILITY_MIN_SPEED)
							/ (STRAIGHT_STABILITY_FULL_SPEED - STRAIGHT_STABILITY_MIN_SPEED));
					double steerAssist = clamp01(1.0 - Math.abs(input.steer())
							/ STRAIGHT_STABILITY_STEER);
					double assist = Math.min(1.0, DT / STRAIGHT_STABILITY_TAU)
							* speedAssist * steerAssist;
					if (assist > 0.0) {
						double betaNext = betaNow * (1.0 - assist);
						yaw += betaNow * assist;
						u = speedNorm * Math.cos(betaNext);
						v = speedNorm * Math.sin(betaNext);
						r *= (1.0 - 0.85 * assist);
					}
				}
			}
			// Snaps the car to rest below 0.05 m/s when there is no input.
			if (grounded && Math.hypot(u, v) < 0.05 && Math.abs(cmd) < 1e-4) {
				u = 0.0; v = 0.0; r = 0.0;
			}

			yaw += r * DT;

			// Body roll and pitch follow lateral and longitudinal g through a 0.12 s lag, capped
			// at 3.2 and 2.4 degrees.
			double rollTarget = clamp(-ay / GRAVITY * ROLL_DEG_PER_G,
					-ROLL_MAX_DEG, ROLL_MAX_DEG);
			double pitchTarget = clamp(-ax / GRAVITY * PITCH_DEG_PER_G,
					-PITCH_MAX_DEG, PITCH_MAX_DEG);
			double lag = Math.min(1.0, DT / ATTITUDE_LAG);
			roll  += (rollTarget  - roll)  * lag;
			pitch += (pitchTarget - pitch) * lag;

			// Wheel spin jumps to the strongest spin this substep, otherwise decaying to zero over
			// 0.35 s.
			wheelSpin = Math.max(maxSpin,
					wheelSpin - DT / 0.35);
			wheelSpin = clamp01(wheelSpin);

			if (telemetry != null && step == SUBSTEPS - 1) {
				telemetry.steerDeg      = steerDeg;
				telemetry.steerLimitDeg = steerLimitDeg;
				telemetry.downforceN    = downforceFront + downforceRear;
				telemetry.dragN         = Math.hypot(dragX, dragY);
				telemetry.driveN        = driveRear * 2.0;
				telemetry.brakeN        = brakeTotal;
			}
		}

		//world conversion

		if (telemetry != null) {
			telemetry.uMs = u;
			telemetry.vMs = v;
			telemetry.yawRateDegS = Math.toDegrees(r);
			telemetry.slipFactor = slipFactor;
			telemetry.spinOut = spinOut;
		}
		double sin2 = Math.sin(yaw);
		double cos2 = Math.cos(yaw);
		// The inverse of the body-frame projection, divided back into per-tick units.
		double outVx   = (u * -sin2 + v * -cos2) / MS_PER_TICK;
		double outVz   = (u *  cos2 + v * -sin2) / MS_PER_TICK;
		// ERS charge is passed through unchanged.
		return new CarPhysicsState(outVx, outVz, normalizeDegrees(Math.toDegrees(yaw)),
				Math.toDegrees(r), steerDeg,
				state.ersCharge(),
				roll, pitch, wheelSpin, ax, ay,
				slipFactor, spinOut, spinCommit);
	}

	/**
	 * Inner and outer front wheel angles meet on a common turning circle of radius WHEELBASE /
	 * tan(steer). For a positive steer, FR is the inner wheel. The rear wheels stay at zero.
	 */
	private static double[] ackermann(double steerRad) {
		double[] delta = new double[4];
		double absSteer = Math.abs(steerRad);
		if (absSteer < 1e-4) {
			delta[FL] = steerRad;
			delta[FR] = steerRad;
			return delta;
		}
		double radius = WHEELBASE / Math.tan(absSteer);
		double inner = Math.atan(WHEELBASE / Math.max(0.1,
				radius - TRACK / 2));
		double outer = Math.atan(WHEELBASE / (radius + TRACK / 2));
		if (steerRad > 0) {
			delta[FL] = outer;
			delta[FR] = inner;
		} else {
			delta[FL] = -inner;
			delta[FR] = -outer;
		}
		return delta;
	}

	private static double gearCap(CarInput input) {
		// The gear's top speed is never allowed above the hard cap of 200 m/s.
		return Math.min(input.maxForwardSpeed(), HARD_CAP_MS);
	}

	/**
	 * Linear torque from 0.40 at 4000 rpm to 1.0 at 10000 rpm: 7000 rpm gives 0.70.
	 */
	private static double torqueFactor(double rpm) {
		double t = TORQUE_MIN + (rpm - 4000.0) / (TORQUE_FULL_RPM - 4000.0)
				* (1.0 - TORQUE_MIN);
		return clamp(t, TORQUE_MIN, 1.0);
	}

	private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
	private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }

	/**
	 * Maps any angle into the range -180 to 180: 190 becomes -170 and -190 becomes 170.
	 */
	private static double normalizeDegrees(double deg) {
		deg = (deg + 180) % 360;
		if (deg < 0) deg += 360;
		return deg - 180;
	}
}
