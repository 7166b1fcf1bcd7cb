/*
 * Keeps one server-wide race state in static fields: session mode, qualification stage timing,
 * weather, flag, formation lap, the start-light sequence, per-driver lap results, teams and best
 * sector times. Switching the flag to and from red with a game time adds up paused ticks, which
 * push the qualification start later so the stage clock stands still under a red flag.
 * startRaceLights opens a numbered start sequence, and isStartLocked and isStartVisible test a
 * game time against its window. The recordDriverResult overloads call one another, and the last
 * one never lowers a stored race total or penalty.
 */
package com.welberio.formula_mc.race;

import com.welberio.formula_mc.network.ClientboundLapLeaderboardPacket;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Small server-side session state: mode, qualification stage, weather, flags,
 * start lights, driver results and teams.
 */
public final class RaceSession {

    public enum Mode {
        FREE_PRACTICE("free_practice"),
        QUALIFICATION("qualification"),
        RACE("race");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * Any key that matches no mode, null included, gives QUALIFICATION, because equals on a
         * null argument returns false.
         */
        public static Mode byKey(String key) {
            for (Mode mode : values()) {
                if (mode.key.equals(key)) {
                    return mode;
                }
            }
            return QUALIFICATION;
        }
    }

    /** Staged qualification period with its length in minutes. */
    public enum QualificationStage {
        Q1("q1", 18),
        Q2("q2", 15),
        Q3("q3", 13);

        private final String key;
        private final int minutes;

        QualificationStage(String key, int minutes) {
            this.key = key;
            this.minutes = minutes;
        }

        public String key() {
            return key;
        }

        public int minutes() {
            return minutes;
        }

        /**
         * Counts 20 ticks per second, and the 60L makes the product long, so Q1 gives 18 * 60 * 20
         * = 21600 ticks.
         */
        public long durationTicks() {
            return minutes * 60L * 20L;
        }

        /**
         * An unknown key falls back to Q1.
         */
        public static QualificationStage byKey(String key) {
            for (QualificationStage stage : values()) {
                if (stage.key.equals(key)) {
                    return stage;
                }
            }
            return Q1;
        }
    }

    public enum Weather {
        CLEAR("clear"),
        RAIN("rain"),
        THUNDER("thunder");

        private final String key;

        Weather(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * An unknown key falls back to CLEAR.
         */
        public static Weather byKey(String key) {
            for (Weather weather : values()) {
                if (weather.key.equals(key)) {
                    return weather;
                }
            }
            return CLEAR;
        }
    }

    public enum Flag {
        CLEAR("clear"),
        YELLOW("yellow"),
        RED("red");

        private final String key;

        Flag(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * An unknown key falls back to CLEAR.
         */
        public static Flag byKey(String key) {
            for (Flag flag : values()) {
                if (flag.key.equals(key)) {
                    return flag;
                }
            }
            return CLEAR;
        }
    }

    public enum Team {
        RED_BULL("red_bull"),
        MERCEDES("mercedes"),
        MCLAREN("mclaren"),
        HAAS("haas"),
        WILLIAMS("williams"),
        AUDI("audi"),
        RACING_BULLS("racing_bulls"),
        FERRARI("ferrari"),
        ALPINE("alpine"),
        ASTON_MARTIN("aston_martin"),
        CADILLAC("cadillac");

        private final String key;

        Team(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * For example RED_BULL gives "team.formula_mc.red_bull".
         */
        public String translationKey() {
            return "team.formula_mc." + key;
        }

        /**
         * Unlike the other lookups this returns null for an unknown key, and setDriverTeam treats
         * null as removing the team.
         */
        public static Team byKey(String key) {
            for (Team team : values()) {
                if (team.key.equals(key)) {
                    return team;
                }
            }
            return null;
        }
    }

    /**
     * Used by targetLaps in every mode except RACE, free practice included, even though
     * hasLapLimit is false there.
     */
    public static final int QUALIFICATION_LAPS = 3;
    private static final int DEFAULT_RACE_LAPS = 10;

    private static Mode mode = Mode.QUALIFICATION;
    private static QualificationStage qualificationStage = QualificationStage.Q1;
    /**
     * Long.MIN_VALUE / 2 marks "not set". Checks test for a negative value, and halving keeps any
     * added or subtracted tick count well away from long overflow.
     */
    private static long qualificationStageStartGameTime = Long.MIN_VALUE / 2;
    private static int raceLaps = DEFAULT_RACE_LAPS;
    private static Weather weather = Weather.CLEAR;
    private static Flag flag = Flag.CLEAR;
    private static boolean formationLap;

    /** Cumulative game-time ticks spent under red flag. */
    private static long sessionPausedTicks = 0L;

    /** Game time at which the current red flag started; a negative value means not red. */
    private static long sessionPauseStartedGameTime = Long.MIN_VALUE / 2;

    /**
     * Zero means no start sequence. FalseStartDetector also treats only a positive id as active
     * tracking.
     */
    private static int startSequenceId = 0;
    private static long startLightsGameTime = Long.MIN_VALUE / 2;
    private static long lightsOutGameTime = Long.MIN_VALUE / 2;

    /**
     * LinkedHashMap keeps first-insertion order, so results() returns drivers in the order they
     * were first recorded. A later put on an existing key keeps its position.
     */
    private static final Map<UUID, ClientboundLapLeaderboardPacket.Entry> DRIVER_RESULTS = new LinkedHashMap<>();
    private static final Map<UUID, Team> DRIVER_TEAMS = new LinkedHashMap<>();
    /**
     * Slot i holds the best time for sector i + 1, and 0 means no time yet.
     */
    private static final long[] BEST_SECTOR_TICKS = new long[3];

    public static Mode mode() {
        return mode;
    }

    /**
     * Changing mode ends any formation lap and wipes results, sector bests and the start sequence.
     * Teams, the flag and pause counters are kept.
     */
    public static void setMode(Mode newMode) {
        mode = newMode;
        formationLap = false;
        clearResults();
        clearRaceStart();
    }

    public static int raceLaps() {
        return raceLaps;
    }

    public static void setRaceLaps(int newRaceLaps) {
        // Clamps to 1..200, so 0 becomes 1 and 500 becomes 200.
        raceLaps = Math.max(1, Math.min(200, newRaceLaps));
    }

    /** Outside of races the lap limit is always the fixed qualification lap count. */
    public static int targetLaps() {
        return isRace() ? raceLaps : QUALIFICATION_LAPS;
    }

    public static QualificationStage qualificationStage() {
        return qualificationStage;
    }

    /**
     * A new stage restarts the pause tally. If the flag is already red, the pause is counted again
     * from this game time.
     */
    public static void setQualificationStage(QualificationStage newStage, long gameTime) {
        qualificationStage = newStage;
        qualificationStageStartGameTime = gameTime;
        resetSessionPause(gameTime);
        clearResults();
    }

    public static long qualificationStageStartGameTime() {
        return qualificationStageStartGameTime;
    }

    /**
     * Shifts the stored start later by all red-flag time. With a start at 1000 and 200 ticks under
     * red, this returns 1200. The negative sentinel is returned unchanged.
     */
    public static long qualificationStageStartGameTime(long gameTime) {
        if (qualificationStageStartGameTime < 0L) {
            return qualificationStageStartGameTime;
        }
        return qualificationStageStartGameTime + sessionStoppedTicks(gameTime);
    }

    /**
     * Before any stage start this returns the full duration. With Q2 (18000 ticks) started at
     * 1000, at 2000 with no red flag it gives 18000 - 1000 = 17000. The result never goes below 0.
     */
    public static long qualificationStageRemainingTicks(long gameTime) {
        if (qualificationStageStartGameTime < 0L) {
            return qualificationStage.durationTicks();
        }
        long elapsed = Math.max(0L, gameTime - qualificationStageStartGameTime(gameTime));
        return Math.max(0L, qualificationStage.durationTicks() - elapsed);
    }

    public static Weather weather() {
        return weather;
    }

    public static void setWeather(Weather newWeather) {
        weather = newWeather;
    }

    public static Flag flag() {
        return flag;
    }

    public static boolean isFormationLap() {
        return formationLap;
    }

    public static void setFormationLap(boolean active) {
        formationLap = active;
    }

    /**
     * Sets the flag without any pause accounting or start-light reset, unlike the overload that
     * takes a game time.
     */
    public static void setFlag(Flag newFlag) {
        flag = newFlag;
    }

    /**
     * Repeating the current flag does nothing, so a second RED cannot move the pause start.
     * Entering RED records the pause start and cancels the start lights. Leaving RED adds the
     * pause length, so red at 500 and clear at 800 adds 300 ticks. Moving between YELLOW and CLEAR
     * changes no timing.
     */
    public static void setFlag(Flag newFlag, long gameTime) {
        if (flag == newFlag) {
            return;
        }

        if (newFlag == Flag.RED) {
            sessionPauseStartedGameTime = gameTime;
            clearRaceStart();
        } else if (flag == Flag.RED && sessionPauseStartedGameTime >= 0L) {
            sessionPausedTicks += Math.max(0L, gameTime - sessionPauseStartedGameTime);
            sessionPauseStartedGameTime = Long.MIN_VALUE / 2;
        }

        flag = newFlag;
    }

    public static boolean isSessionStopped() {
        return flag == Flag.RED;
    }

    public static boolean isRace() {
        return mode == Mode.RACE;
    }

    public static boolean isQualification() {
        return mode == Mode.QUALIFICATION;
    }

    public static boolean isFreePractice() {
        return mode == Mode.FREE_PRACTICE;
    }

    public static boolean hasLapLimit() {
        return mode != Mode.FREE_PRACTICE;
    }

    public static int startSequenceId() {
        return startSequenceId;
    }

    public static long startLightsGameTime() {
        return startLightsGameTime;
    }

    public static long lightsOutGameTime() {
        return lightsOutGameTime;
    }

    /**
     * Under a red flag no sequence starts and any current one is cleared. Otherwise the id goes up
     * by one and lights out falls 100 to 140 ticks after gameTime. For example, at 1000 with a
     * delay of 35, lights out is at 1115.
     */
    public static void startRaceLights(long gameTime) {
        if (isSessionStopped()) {
            clearRaceStart();
            return;
        }

        startSequenceId++;
        startLightsGameTime = gameTime;

        // Simulate the common Formula 1 lights operation: the red lights stay
        // on for four seconds, then all lights go out between one and
        // three seconds later.
        int randomDelayTicks = ThreadLocalRandom.current().nextInt(20, 61);
        lightsOutGameTime = gameTime + 80L + randomDelayTicks;
    }

    /**
     * True only in race mode with an active sequence, from the lights-on tick up to but not
     * including lights out. This is the window FalseStartDetector is meant to watch.
     */
    public static boolean isStartLocked(long gameTime) {
        return isRace()
                && startSequenceId > 0
                && gameTime >= startLightsGameTime
                && gameTime < lightsOutGameTime;
    }

    /**
     * Same test as isStartLocked, but it stays true for 40 more ticks after lights out so the
     * lights can still be shown.
     */
    public static boolean isStartVisible(long gameTime) {
        return isRace()
                && startSequenceId > 0
                && gameTime >= startLightsGameTime
                && gameTime < lightsOutGameTime + 40L;
    }

    private static void clearRaceStart() {
        startSequenceId = 0;
        startLightsGameTime = Long.MIN_VALUE / 2;
        lightsOutGameTime = Long.MIN_VALUE / 2;
    }

    /**
     * Adds the finished pauses to the current one if the flag is still red and a pause start is
     * recorded.
     */
    private static long sessionStoppedTicks(long gameTime) {
        long stoppedTicks = sessionPausedTicks;

        if (flag == Flag.RED && sessionPauseStartedGameTime >= 0L) {
            stoppedTicks += Math.max(0L, gameTime - sessionPauseStartedGameTime);
        }

        return stoppedTicks;
    }

    /**
     * Starts the tally again at zero, and restarts the open pause from gameTime when the flag is
     * red.
     */
    private static void resetSessionPause(long gameTime) {
        sessionPausedTicks = 0L;
        sessionPauseStartedGameTime = flag == Flag.RED ? gameTime : Long.MIN_VALUE / 2;
    }

    /**
     * Leaves a driver marked with the dnf status key unchanged. Otherwise it records the lap with
     * an empty status. The other overloads do not check for dnf.
     */
    public static void recordDriverResult(UUID playerId, String playerName, long lastTicks, long bestTicks, int raceCompletedLaps) {
        ClientboundLapLeaderboardPacket.Entry existing = DRIVER_RESULTS.get(playerId);
        if (existing != null && "hud.formula_mc.leaderboard.dnf".equals(existing.nowStatusKey)) {
            return;
        }
        recordDriverResult(playerId, playerName, lastTicks, bestTicks, raceCompletedLaps, "");
    }

    /**
     * Passes the stored race total and penalty, or 0 for a new driver, so a plain lap update keeps
     * them.
     */
    public static void recordDriverResult(UUID playerId, String playerName, long lastTicks, long bestTicks, int raceCompletedLaps, String statusKey) {
        ClientboundLapLeaderboardPacket.Entry existing = DRIVER_RESULTS.get(playerId);
        recordDriverResult(playerId, playerName, lastTicks, bestTicks, raceCompletedLaps, statusKey,
                existing == null ? 0L : existing.raceTotalTicks, existing == null ? 0L : existing.penaltyTicks);
    }

    /**
     * Stores a fresh entry with running false and current ticks 0, and clamps negative inputs to
     * 0. Race total and penalty take the larger of the given and stored values, so this call can
     * never lower them, and passing a smaller penalty is ignored.
     */
    public static void recordDriverResult(UUID playerId, String playerName, long lastTicks, long bestTicks, int raceCompletedLaps, String statusKey, long raceTotalTicks, long penaltyTicks) {
        ClientboundLapLeaderboardPacket.Entry existing = DRIVER_RESULTS.get(playerId);
        long preservedPenaltyTicks = existing == null ? 0L : existing.penaltyTicks;
        long preservedRaceTotalTicks = existing == null ? 0L : existing.raceTotalTicks;
        DRIVER_RESULTS.put(playerId, new ClientboundLapLeaderboardPacket.Entry(
                playerName,
                false,
                0L,
                Math.max(0L, lastTicks),
                Math.max(0L, bestTicks),
                Math.max(0, raceCompletedLaps),
                statusKey,
                Math.max(Math.max(0L, raceTotalTicks), preservedRaceTotalTicks),
                Math.max(Math.max(0L, penaltyTicks), preservedPenaltyTicks)));
    }


    /**
     * Ignores a null id or a non-positive penalty. A driver with no entry gets an empty one
     * holding just the penalty. Otherwise the entry is copied with the penalty added, so 100 plus
     * 60 gives 160.
     */
    public static void addDriverPenalty(UUID playerId, String playerName, long penaltyTicks) {
        if (playerId == null || penaltyTicks <= 0L) {
            return;
        }
        ClientboundLapLeaderboardPacket.Entry existing = DRIVER_RESULTS.get(playerId);
        if (existing == null) {
            DRIVER_RESULTS.put(playerId, new ClientboundLapLeaderboardPacket.Entry(playerName, false, 0L, 0L, 0L, 0, "", 0L, penaltyTicks));
            return;
        }
        DRIVER_RESULTS.put(playerId, new ClientboundLapLeaderboardPacket.Entry(
                existing.playerName,
                existing.running,
                existing.currentTicks,
                existing.lastTicks,
                existing.bestTicks,
                existing.raceCompletedLaps,
                existing.nowStatusKey,
                existing.raceTotalTicks,
                existing.penaltyTicks + penaltyTicks));
    }

    /**
     * Accepts sectors 1 to 3 and a positive time. It returns true only when the time beats the
     * stored best or the slot is empty. With a best of 400, 380 returns true, while 400 returns
     * false because a tie is not a new best.
     */
    public static boolean recordSectorTime(int sectorIndex, long sectorTicks) {
        if (sectorIndex < 1 || sectorIndex > 3 || sectorTicks <= 0L) {
            return false;
        }
        int slot = sectorIndex - 1;
        if (BEST_SECTOR_TICKS[slot] != 0L && sectorTicks >= BEST_SECTOR_TICKS[slot]) {
            return false;
        }
        BEST_SECTOR_TICKS[slot] = sectorTicks;
        return true;
    }

    /**
     * An out-of-range sector gives 0, the same as a sector with no time.
     */
    public static long bestSectorTicks(int sectorIndex) {
        if (sectorIndex < 1 || sectorIndex > 3) {
            return 0L;
        }
        return BEST_SECTOR_TICKS[sectorIndex - 1];
    }

    /**
     * The map is a copy, so callers cannot add or remove drivers here, but the Entry objects are
     * the same instances.
     */
    public static Map<UUID, ClientboundLapLeaderboardPacket.Entry> results() {
        return new LinkedHashMap<>(DRIVER_RESULTS);
    }

    /**
     * A null team removes the driver's team.
     */
    public static void setDriverTeam(UUID playerId, Team team) {
        if (team == null) {
            DRIVER_TEAMS.remove(playerId);
        } else {
            DRIVER_TEAMS.put(playerId, team);
        }
    }

    public static Team driverTeam(UUID playerId) {
        return DRIVER_TEAMS.get(playerId);
    }

    public static Map<UUID, Team> driverTeams() {
        return new LinkedHashMap<>(DRIVER_TEAMS);
    }

    /**
     * Clears lap results and sector bests but keeps team choices.
     */
    public static void clearResults() {
        DRIVER_RESULTS.clear();
        Arrays.fill(BEST_SECTOR_TICKS, 0L);
    }

    private RaceSession() {
    }
}
