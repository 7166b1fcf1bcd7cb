/*
 * Keeps the client's copy of the race-control settings the server pushes: session mode, race
 * length, qualification stage timing, weather, flag and formation-lap state. update overwrites all
 * of them in one call, then clears ClientRaceStartState outside race mode and resyncs an open
 * AdminRaceControlScreen. The query methods compare the stored keys against the RaceSession enum
 * keys. ClientLapTimerState relies on hasLapLimit and targetLaps to decide when a session is
 * finished.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.race.RaceSession;

import net.minecraft.client.Minecraft;

public final class ClientRaceControlState {
    private static String modeKey = RaceSession.Mode.QUALIFICATION.key();
    private static int raceLaps = 10;
    private static String qualificationStageKey = RaceSession.QualificationStage.Q1.key();
    /**
     * A negative start tick means the stage clock is not running; the default Long.MIN_VALUE / 2
     * is one such value.
     */
    private static long qualificationStageStartGameTime = Long.MIN_VALUE / 2;
    /**
     * -1 means not frozen; 0 or more is a countdown held still under a red flag.
     */
    private static long qualificationStageFrozenRemainingTicks = -1L;
    private static String weatherKey = RaceSession.Weather.CLEAR.key();
    private static String flagKey = RaceSession.Flag.CLEAR.key();
    private static boolean formationLap;

    public static void update(String newModeKey,
                              int newRaceLaps,
                              String newQualificationStageKey,
                              long newQualificationStageStartGameTime,
                              long newQualificationStageRemainingTicks,
                              String newWeatherKey,
                              String newFlagKey,
                              boolean newFormationLap) {
        formationLap = newFormationLap;
        modeKey = newModeKey;
        // At least one lap: 0 or a negative count becomes 1.
        raceLaps = Math.max(1, newRaceLaps);
        qualificationStageKey = newQualificationStageKey;
        qualificationStageStartGameTime = newQualificationStageStartGameTime;
        // Under a red flag the server's remaining time is stored and returned unchanged, which
        // pauses the countdown; any other flag stores -1 so the time is recomputed from the start
        // tick.
        qualificationStageFrozenRemainingTicks = RaceSession.Flag.RED.key().equals(newFlagKey)
                ? Math.max(0L, newQualificationStageRemainingTicks)
                : -1L;
        weatherKey = newWeatherKey;
        flagKey = newFlagKey;

        // Start lights only apply in race mode, so any other mode drops a pending start sequence.
        if (!isRace()) {
            ClientRaceStartState.clear();
        }

        // The open screen refreshes from the new values only when it is an AdminRaceControlScreen.
        if (Minecraft.m_91087_().f_91080_ instanceof AdminRaceControlScreen screen) {
            screen.syncFromServer();
        }
    }

    public static String modeKey() {
        return modeKey;
    }

    public static boolean isRace() {
        return RaceSession.Mode.RACE.key().equals(modeKey);
    }

    public static boolean isQualification() {
        return RaceSession.Mode.QUALIFICATION.key().equals(modeKey);
    }

    public static boolean isFreePractice() {
        return RaceSession.Mode.FREE_PRACTICE.key().equals(modeKey);
    }

    public static boolean hasLapLimit() {
        // Free practice runs without a lap target; every other mode has one.
        return !isFreePractice();
    }

    public static int raceLaps() {
        return raceLaps;
    }

    public static int targetLaps() {
        // Race mode uses the configured lap count, and every other mode uses the qualification lap
        // count.
        return isRace() ? raceLaps : RaceSession.QUALIFICATION_LAPS;
    }

    public static String qualificationStageKey() {
        return qualificationStageKey;
    }

    public static long qualificationStageRemainingTicks(Minecraft minecraft) {
        RaceSession.QualificationStage stage = RaceSession.QualificationStage.byKey(qualificationStageKey);
        // A frozen value wins. Without f_91073_ or a start tick the full stage duration is
        // returned; otherwise the result is the duration minus the ticks since the start, floored
        // at 0. For example, a 1200-tick stage started at tick 500 reads 900 at tick 800.
        if (qualificationStageFrozenRemainingTicks >= 0L) {
            return qualificationStageFrozenRemainingTicks;
        }

        if (minecraft.f_91073_ == null || qualificationStageStartGameTime < 0L) {
            return stage.durationTicks();
        }

        long elapsed = Math.max(0L, minecraft.f_91073_.m_46467_() - qualificationStageStartGameTime);
        return Math.max(0L, stage.durationTicks() - elapsed);
    }

    public static String weatherKey() {
        return weatherKey;
    }

    public static String flagKey() {
        return flagKey;
    }

    public static boolean hasActiveFlag() {
        // Any flag key other than CLEAR counts as active, including keys no enum value matches.
        return !RaceSession.Flag.CLEAR.key().equals(flagKey);
    }

    public static boolean isFormationLap() {
        return formationLap;
    }

    public static boolean isYellowFlag() {
        return RaceSession.Flag.YELLOW.key().equals(flagKey);
    }

    public static boolean isRedFlag() {
        return RaceSession.Flag.RED.key().equals(flagKey);
    }

    public static void clear() {
        // Restores the same defaults as the field initializers.
        formationLap = false;
        modeKey = RaceSession.Mode.QUALIFICATION.key();
        raceLaps = 10;
        qualificationStageKey = RaceSession.QualificationStage.Q1.key();
        qualificationStageStartGameTime = Long.MIN_VALUE / 2;
        qualificationStageFrozenRemainingTicks = -1L;
        weatherKey = RaceSession.Weather.CLEAR.key();
        flagKey = RaceSession.Flag.CLEAR.key();
    }

    private ClientRaceControlState() {
    }
}
