/*
 * Client-side cache of the latest lap leaderboard. It hides its entries once they are more than 40
 * game ticks old, so the board disappears when updates stop arriving.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ClientboundLapLeaderboardPacket;

import java.util.List;

import net.minecraft.client.Minecraft;

public final class ClientLapLeaderboardState {
    private static final long STALE_TICKS = 40L;

    private static String modeKey = "qualification";
    private static List<ClientboundLapLeaderboardPacket.Entry> entries = List.of();
    /**
     * The halved minimum keeps "now - updatedGameTime" from overflowing, so before any update the
     * entries read as stale.
     */
    private static long updatedGameTime = Long.MIN_VALUE / 2L;

    public static void update(String newModeKey, List<ClientboundLapLeaderboardPacket.Entry> newEntries) {
        Minecraft minecraft = Minecraft.m_91087_();
        modeKey = newModeKey;
        entries = List.copyOf(newEntries);
        // Without a world the timestamp falls back to 0.
        updatedGameTime = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
    }

    public static List<ClientboundLapLeaderboardPacket.Entry> entries(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return List.of();
        }
        long now = minecraft.f_91073_.m_46467_();
        // If entries were updated at tick 1000, they still show at tick 1040 but not at 1041. A
        // game time below the stored one, such as after joining another world, also counts as
        // stale.
        if (now < updatedGameTime || now - updatedGameTime > STALE_TICKS) {
            return List.of();
        }
        return entries;
    }

    /**
     * The mode key is returned regardless of staleness.
     */
    public static String modeKey() {
        return modeKey;
    }

    public static void clear() {
        modeKey = "qualification";
        entries = List.of();
        updatedGameTime = Long.MIN_VALUE / 2L;
    }

    private ClientLapLeaderboardState() {
    }
}
