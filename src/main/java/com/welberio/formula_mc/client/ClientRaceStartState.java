/*
 * Tracks the race start-light sequence and false-start penalty sent by the server, all as
 * game-tick times. update takes a sequence id that only moves forward; the HUD then uses the
 * current tick to decide whether input is locked, how many lights to draw and whether a penalty
 * banner shows. isStartLocked, shouldRenderLights and shouldRenderFalseStart also require race
 * mode from ClientRaceControlState.
 */
package com.welberio.formula_mc.client;

import net.minecraft.client.Minecraft;

public final class ClientRaceStartState {
    private static int sequenceId;
    private static long startLightsGameTime = Long.MIN_VALUE / 2;
    private static long lightsOutGameTime = Long.MIN_VALUE / 2;
    private static long falseStartUntilGameTime = Long.MIN_VALUE / 2;

    public static void update(int newSequenceId, long newStartLightsGameTime, long newLightsOutGameTime) {
        // An id of 0 or less ends the sequence. An id lower than the stored one is a stale push
        // and is ignored, while an equal id is applied.
        if (newSequenceId <= 0) {
            clear();
            return;
        }
        if (newSequenceId < sequenceId) {
            return;
        }

        if (newStartLightsGameTime != startLightsGameTime) {
            // A new start sequence: no start penalty carries over into it.
            falseStartUntilGameTime = Long.MIN_VALUE / 2;
        }
        sequenceId = newSequenceId;
        startLightsGameTime = newStartLightsGameTime;
        lightsOutGameTime = newLightsOutGameTime;
    }

    public static void falseStart(long penaltyUntilGameTime) {
        // Keeps the later deadline, so a second, shorter penalty cannot cut short one already
        // running.
        falseStartUntilGameTime = Math.max(falseStartUntilGameTime, penaltyUntilGameTime);
    }

    public static void clear() {
        sequenceId = 0;
        startLightsGameTime = Long.MIN_VALUE / 2;
        lightsOutGameTime = Long.MIN_VALUE / 2;
        falseStartUntilGameTime = Long.MIN_VALUE / 2;
    }

    public static boolean isStartLocked(Minecraft minecraft) {
        long now = gameTime(minecraft);
        return ClientRaceControlState.isRace()
                && sequenceId > 0
                && now >= startLightsGameTime
                && now < lightsOutGameTime;
    }

    public static boolean shouldRenderLights(Minecraft minecraft) {
        long now = gameTime(minecraft);
        // Lights stay drawn for 40 ticks after lights out.
        return ClientRaceControlState.isRace()
                && sequenceId > 0
                && now >= startLightsGameTime
                && now < lightsOutGameTime + 40L;
    }

    public static boolean lightsOut(Minecraft minecraft) {
        return gameTime(minecraft) >= lightsOutGameTime;
    }

    public static int litLights(Minecraft minecraft) {
        long elapsed = Math.max(0L, gameTime(minecraft) - startLightsGameTime);
        // One more light every 20 ticks from the start, kept between 1 and 5: 0 ticks gives 1, 45
        // gives 3 and 200 gives 5.
        return Math.max(1, Math.min(5, (int) (elapsed / 20L) + 1));
    }

    public static boolean shouldRenderFalseStart(Minecraft minecraft) {
        return ClientRaceControlState.isRace() && gameTime(minecraft) < falseStartUntilGameTime;
    }

    public static long falseStartSecondsLeft(Minecraft minecraft) {
        // Rounds up to whole 20-tick seconds: 21 ticks left gives 2, 20 gives 1 and a passed
        // deadline gives 0.
        return Math.max(0L, (falseStartUntilGameTime - gameTime(minecraft) + 19L) / 20L);
    }

    private static long gameTime(Minecraft minecraft) {
        // Reads 0 when f_91073_ is null.
        return minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    private ClientRaceStartState() {
    }
}
