/*
 * Holds the client's copy of the lap timer that the server pushes through update, and answers HUD
 * queries from it. While a lap runs, elapsed time is computed live from the start tick; otherwise
 * the last pushed value is returned. When the completed-lap count rises, the previous lap's three
 * sector times and statuses are copied into a held snapshot. For 100 ticks sectorTicks and
 * sectorStatus return that snapshot, so the finished lap's splits stay visible after the new push
 * replaces them. All state is static and reset by clear.
 */
package com.welberio.formula_mc.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

public final class ClientLapTimerState {
    /**
     * After the timer stops it stays visible this many more ticks: stopping at tick 5000 keeps
     * shouldRender true through tick 5200.
     */
    private static final long FINISHED_DISPLAY_TICKS = 200L;
    public static final int SECTOR_STATUS_NONE = 0;
    public static final int SECTOR_STATUS_YELLOW = 1;
    public static final int SECTOR_STATUS_GREEN = 2;
    public static final int SECTOR_STATUS_PURPLE = 3;

    private static boolean running;
    private static long startGameTime;
    private static long elapsedTicks;
    private static long bestElapsedTicks;
    private static int completedLaps;
    private static long visibleUntilGameTime;
    /**
     * Sector arrays use slots 0 to 2 for sectors 1 to 3; the held pair is the snapshot of the
     * previous lap.
     */
    private static final long[] sectorTicks = new long[3];
    private static final int[] sectorStatuses = new int[3];
    private static final long[] heldSectorTicks = new long[3];
    private static final int[] heldSectorStatuses = new int[3];
    /**
     * Expiry tick of the held snapshot; Long.MIN_VALUE / 2 lies far below any tick reading, so the
     * hold reads as over.
     */
    private static long sectorHoldUntilGameTime = Long.MIN_VALUE / 2;

    public static void update(boolean isRunning, long startTick, long elapsed, long bestElapsed, int newCompletedLaps) {
        // Passes all-zero sector arrays, so a push without sector data zeroes the current sectors
        // while the lap-completion check still runs.
        update(isRunning, startTick, elapsed, bestElapsed, newCompletedLaps, new long[3], new int[3]);
    }

    public static void update(
            boolean isRunning,
            long startTick,
            long elapsed,
            long bestElapsed,
            int newCompletedLaps,
            long[] newSectorTicks,
            int[] newSectorStatuses
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // now is 0 when f_91073_ is null.
        long now = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        // Both checks must run before the fields are overwritten below, because they compare
        // against the previous push. A lap counts as completed only if the count rose and the old
        // lap had at least one sector time worth holding.
        boolean lapCompleted = newCompletedLaps > completedLaps && hasAnySectorTime(sectorTicks);
        // A falling count, for example 4 to 0, means a new session, so held splits from the old
        // one are dropped.
        boolean sessionReset = newCompletedLaps < completedLaps;

        if (lapCompleted) {
            System.arraycopy(sectorTicks, 0, heldSectorTicks, 0, heldSectorTicks.length);
            System.arraycopy(sectorStatuses, 0, heldSectorStatuses, 0, heldSectorStatuses.length);
            sectorHoldUntilGameTime = now + 100L;
        } else if (sessionReset) {
            clearHeldSectors();
        }

        running = isRunning;
        startGameTime = startTick;
        // Negative values clamp to 0, which hasLastLap and hasBestLap read as no lap.
        elapsedTicks = Math.max(0L, elapsed);
        bestElapsedTicks = Math.max(0L, bestElapsed);
        completedLaps = Math.max(0, newCompletedLaps);
        // A running timer never times out; a stopped one stays on screen for
        // FINISHED_DISPLAY_TICKS more ticks.
        visibleUntilGameTime = isRunning ? Long.MAX_VALUE : now + FINISHED_DISPLAY_TICKS;
        copySectorTicks(newSectorTicks);
        copySectorStatuses(newSectorStatuses);
    }

    public static boolean shouldRender(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return false;
        }
        // Visible while running, once the session's lap target is reached, or until the
        // finished-display window passes.
        return running || isFinishedSession() || minecraft.f_91073_.m_46467_() <= visibleUntilGameTime;
    }

    public static long elapsedTicks(Minecraft minecraft) {
        // Live time while running: a start at tick 1000 read at tick 1350 gives 350, clamped to 0
        // if the start lies ahead. When stopped or without f_91073_, the last pushed value is
        // returned.
        if (running && minecraft.f_91073_ != null) {
            return Math.max(0L, minecraft.f_91073_.m_46467_() - startGameTime);
        }
        return elapsedTicks;
    }

    public static boolean isRunning() {
        return running;
    }

    public static long lastElapsedTicks() {
        return elapsedTicks;
    }

    public static long bestElapsedTicks() {
        return bestElapsedTicks;
    }

    public static boolean hasLastLap() {
        return elapsedTicks > 0L;
    }

    public static boolean hasBestLap() {
        return bestElapsedTicks > 0L;
    }

    public static int completedLaps() {
        return completedLaps;
    }

    public static long sectorTicks(int sectorIndex) {
        // Sectors are numbered 1 to 3 and any other index reads 0; during the hold window the
        // previous lap's snapshot is returned instead of the live split.
        if (sectorIndex < 1 || sectorIndex > 3) {
            return 0L;
        }

        return shouldUseHeldSectors() ? heldSectorTicks[sectorIndex - 1] : sectorTicks[sectorIndex - 1];
    }

    public static int sectorStatus(int sectorIndex) {
        // Same index rule and hold choice as sectorTicks; an out-of-range index reads
        // SECTOR_STATUS_NONE.
        if (sectorIndex < 1 || sectorIndex > 3) {
            return SECTOR_STATUS_NONE;
        }

        return shouldUseHeldSectors() ? heldSectorStatuses[sectorIndex - 1] : sectorStatuses[sectorIndex - 1];
    }

    public static boolean isFinishedSession() {
        // Finished needs a lap limit (any mode but free practice), a recorded time above 0, and
        // completed laps at or above the mode's target, for example 10 of 10 race laps.
        return ClientRaceControlState.hasLapLimit()
                && elapsedTicks > 0L
                && completedLaps >= ClientRaceControlState.targetLaps();
    }

    public static boolean isFinishedRaceSession() {
        return ClientRaceControlState.isRace() && isFinishedSession();
    }

    public static void clear() {
        running = false;
        startGameTime = 0L;
        elapsedTicks = 0L;
        bestElapsedTicks = 0L;
        completedLaps = 0;
        // Puts the display window in the past, so shouldRender returns false until the next
        // update.
        visibleUntilGameTime = Long.MIN_VALUE / 2;
        Arrays.fill(sectorTicks, 0L);
        Arrays.fill(sectorStatuses, 0);
        clearHeldSectors();
    }

    private ClientLapTimerState() {
    }

    private static void copySectorTicks(long[] newSectorTicks) {
        // Zeroes every slot first, so a null array leaves all sectors at 0 and a short one leaves
        // the trailing sectors at 0; extra entries are ignored and negatives clamp to 0.
        Arrays.fill(sectorTicks, 0L);
        if (newSectorTicks == null) {
            return;
        }

        for (int i = 0; i < Math.min(sectorTicks.length, newSectorTicks.length); i++) {
            sectorTicks[i] = Math.max(0L, newSectorTicks[i]);
        }
    }

    private static void copySectorStatuses(int[] newSectorStatuses) {
        // Statuses clamp into NONE to PURPLE: 7 becomes 3 and -2 becomes 0; null or short arrays
        // leave NONE in the unset slots.
        Arrays.fill(sectorStatuses, SECTOR_STATUS_NONE);
        if (newSectorStatuses == null) {
            return;
        }

        for (int i = 0; i < Math.min(sectorStatuses.length, newSectorStatuses.length); i++) {
            sectorStatuses[i] = Math.max(SECTOR_STATUS_NONE, Math.min(SECTOR_STATUS_PURPLE, newSectorStatuses[i]));
        }
    }

    private static boolean shouldUseHeldSectors() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The snapshot is used only while f_91073_ exists, the current tick is at or before the
        // hold expiry, and the snapshot has a nonzero time.
        return minecraft.f_91073_ != null
                && minecraft.f_91073_.m_46467_() <= sectorHoldUntilGameTime
                && hasAnySectorTime(heldSectorTicks);
    }

    private static boolean hasAnySectorTime(long[] ticks) {
        // Returns true on the first positive entry; all-zero or empty arrays give false.
        for (long tick : ticks) {
            if (tick > 0L) {
                return true;
            }
        }
        return false;
    }

    private static void clearHeldSectors() {
        Arrays.fill(heldSectorTicks, 0L);
        Arrays.fill(heldSectorStatuses, SECTOR_STATUS_NONE);
        sectorHoldUntilGameTime = Long.MIN_VALUE / 2;
    }
}
