package com.welberio.formula_mc.physics;

import java.util.Locale;

/**
 * One of five tire compounds, each with a dry grip, wear rate, warm-up time
 * and cold grip. {@link #INTERMEDIATE} and {@link #WET} are rain tires: they
 * keep a fixed grip in the rain and wear {@value #DRY_OVERHEAT_WEAR} times
 * faster when it is dry.
 */
public enum TireCompound {
    /** White-marked hard compound. */
    HARD    ("hard",    "hard",         TireMarking.WHITE,  1.10, 0.000288,  false, 25.0, 0.80),
    /** Yellow-marked medium compound. */
    MEDIUM  ("medium",  "medium",       TireMarking.YELLOW, 1.30, 0.00045,   false, 12.0, 0.85),
    /** Red-marked soft compound. */
    SOFT    ("soft",    "soft",         TireMarking.RED,    1.50, 0.000792,  false,  6.0, 0.88),
    /** Green-marked intermediate compound. */
    INTERMEDIATE("inter", "intermediate", TireMarking.GREEN,  0.95, 0.000504, true,
            10.0, 0.85),
    /** Blue-marked full-wet compound. */
    WET     ("wet",     "wet",          TireMarking.BLUE,   0.85, 0.00045,   true, 10.0, 0.85);

    /** Marking colour of a compound as RGB. */
    public enum TireMarking {
        WHITE(0xF5F5F5), YELLOW(0xFFE100), RED(0xE00000), GREEN(0x2FBF3F), BLUE(0x2A7FFF);
        public final int rgb;
        TireMarking(int rgb) { this.rgb = rgb; }
    }

    /** Lowercase lookup key. */
    private final String key;
    /**
     * This differs from key only for INTERMEDIATE ("inter" against "intermediate").
     */
    private final String textureId;
    private final TireMarking marking;
    private final double dryGrip;
    private final double wearRate;
    private final boolean rainTire;
    private final double warmupSeconds;
    private final double coldGrip;

    /** Wet grip of a slick as a fraction of its dry grip. */
    public static final double SLICK_WET_GRIP = 0.20;
    /** Intermediate tire's wet grip. */
    public static final double INTERMEDIATE_WET_GRIP = 1.10;
    /** Full wet tire's wet grip. */
    public static final double WET_WET_GRIP = 1.30;
    /** Wear multiplier when a rain tire (INTERMEDIATE/WET) is used while it is not raining. */
    public static final double DRY_OVERHEAT_WEAR = 5.0;

    TireCompound(String key, String textureId, TireMarking marking,
                 double dryGrip, double wearRate,
                 boolean rainTire, double warmupSeconds, double coldGrip) {
        this.key = key;
        this.textureId = textureId;
        this.marking = marking;
        this.dryGrip = dryGrip;
        this.wearRate = wearRate;
        this.rainTire = rainTire;
        this.warmupSeconds = warmupSeconds;
        this.coldGrip = coldGrip;
    }

    public String key() { return key; }
    public String textureId() { return textureId; }
    public TireMarking marking() { return marking; }
    public double dryGrip() { return dryGrip; }
    public double wearRate() { return wearRate; }
    public boolean rainTire() { return rainTire; }

    public double warmupSeconds() {
        return warmupSeconds;
    }

    public double coldGrip() {
        return coldGrip;
    }

    /**
     * Wet-asphalt grip for this compound.
     *
     * <ul>
     *   <li>{@link #WET} - {@value #WET_WET_GRIP}.</li>
     *   <li>{@link #INTERMEDIATE} - {@value #INTERMEDIATE_WET_GRIP}.</li>
     *   <li>Other compounds - {@value #SLICK_WET_GRIP}× the dry grip.</li>
     * </ul>
     */
    public double wetGrip() {
        return switch (this) {
            case WET          -> WET_WET_GRIP;
            case INTERMEDIATE -> INTERMEDIATE_WET_GRIP;
            // For slicks this gives 0.22 on hard, 0.26 on medium and 0.30 on soft. Both rain tires
            // exceed their own dry grip.
            default           -> dryGrip * SLICK_WET_GRIP;
        };
    }

    /**
     * Blend from {@link #dryGrip} to {@link #wetGrip()} by the wetness, clamped to [0, 1].
     */
    public double effectiveGrip(double wetLerp) {
        // Out-of-range wetness is clamped. For example, MEDIUM at 0.5 gives 1.30 + (0.26 - 1.30) ×
        // 0.5 = 0.78.
        double w = Math.max(0.0, Math.min(1.0, wetLerp));
        return dryGrip + (wetGrip() - dryGrip) * w;
    }

    /**
     * Fully wet grip when raining, dry grip otherwise.
     */
    public double effectiveGrip(boolean raining) {
        return effectiveGrip(raining ? 1.0 : 0.0);
    }

    /**
     * A rain tire in the rain always gets its full wet grip, whatever wetLerp is. Slicks and
     * dry-running rain tires follow the wetLerp blend even when raining is true.
     */
    public double effectiveGrip(double wetLerp, boolean raining) {
        if (rainTire && raining) return wetGrip();
        return effectiveGrip(wetLerp);
    }

    /**
     * Wear multiplier for the current weather: rain tires running while it is
     * not raining wear at DRY_OVERHEAT_WEAR (5×).
     */
    public double wearWeatherMultiplier(boolean raining) {
        // Slicks never get the multiplier, whatever the weather.
        return (rainTire && !raining) ? DRY_OVERHEAT_WEAR : 1.0;
    }

    /** Case-insensitive lookup by key; null when the key is null or unknown. */
    public static TireCompound byKey(String key) {
        if (key == null) return null;
        // Locale.ROOT keeps lowercasing the same under every default locale. The intermediate
        // compound matches "inter", not "intermediate".
        String k = key.toLowerCase(Locale.ROOT);
        for (TireCompound c : values()) if (c.key.equals(k)) return c;
        return null;
    }

    /** Returns the enum at the given ordinal, defaulting to MEDIUM for out-of-range values. */
    public static TireCompound byOrdinal(int ordinal) {
        // This maps by declaration order, HARD = 0 through WET = 4, so reordering the constants
        // changes the compound each ordinal resolves to.
        TireCompound[] all = values();
        // Negative or too-large ordinals resolve to MEDIUM rather than throwing.
        return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : MEDIUM;
    }
}
