package com.welberio.formula_mc.race;

/**
 * Detects drivers who move while the start lights sequence is active. Only a
 * meaningful horizontal movement is treated as an actual false start.
 */
public final class FalseStartDetector {

    /**
     * The 0.05-block threshold is squared so distances compare without a square root. A move of
     * 0.04 on both X and Z gives 0.0032 > 0.0025, which counts as a false start.
     */
    private static final double FALSE_START_HORIZONTAL_DISTANCE_SQUARED = 0.05D * 0.05D;

    private int sequenceId;
    private double originX;
    private double originZ;

    /** Starts tracking whenever a new start sequence id is first observed, and resets while inactive. */
    public void observe(int startSequenceId, boolean movementTrackingActive, double x, double z) {
        if (!movementTrackingActive) {
            reset();
        } else if (sequenceId != startSequenceId) {
            sequenceId = startSequenceId;
            originX = x;
            originZ = z;
        }
    }

    /** Returns whether the player has moved far enough to count as a false start. */
    public boolean hasMoved(double x, double z) {
        double dx = x - originX;
        double dz = z - originZ;
        // A sequence id of 0 means nothing is being tracked, so a cleared detector never reports a
        // false start.
        return sequenceId > 0 && dx * dx + dz * dz > FALSE_START_HORIZONTAL_DISTANCE_SQUARED;
    }

    /** Clears the active false-start tracking sequence. */
    public void reset() {
        sequenceId = 0;
    }
}
