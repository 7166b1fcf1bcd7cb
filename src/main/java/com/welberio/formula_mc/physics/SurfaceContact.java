package com.welberio.formula_mc.physics;

/**
 * Per-surface contact coefficients for a wheel. CarInput carries four of
 * these, one per corner (FL/FR/RL/RR).
 *
 * <ul>
 *   <li>{@code grip} - friction multiplier; 1.0 = track, 0.4 = grass, 0.12 = ice.</li>
 *   <li>{@code rollResist} - rolling resistance coefficient.</li>
 *   <li>{@code speedDrag} - speed-dependent drag coefficient.</li>
 * </ul>
 */
public record SurfaceContact(double grip, double rollResist, double speedDrag) {
    /**
     * TRACK is the fallback CarInput uses for a null wheel surface. DEFAULT is a separate,
     * lower-grip value.
     */
    public static final SurfaceContact TRACK   = new SurfaceContact(1.0,   0.012, 0.0);
    public static final SurfaceContact DEFAULT = new SurfaceContact(0.85,  0.020, 0.02);

    public static final SurfaceContact GRASS = new SurfaceContact(0.40, 0.06, 0.05);
    public static final SurfaceContact SAND  = new SurfaceContact(0.55, 0.30, 0.25);
    public static final SurfaceContact ICE   = new SurfaceContact(0.12, 0.008, 0.00);
    public static final SurfaceContact SNOW  = new SurfaceContact(0.30, 0.10, 0.15);
}
