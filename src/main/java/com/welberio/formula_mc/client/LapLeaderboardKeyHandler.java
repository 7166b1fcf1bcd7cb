/*
 * Sends a leaderboard request to the server at the end of a client tick while the lap leaderboard
 * key is held, at most once every REQUEST_INTERVAL_TICKS. It needs both f_91074_ and f_91073_.
 * resetRequestTimer, called on login and logout, lets the next press send at once.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundLapLeaderboardRequestPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class LapLeaderboardKeyHandler {
    private static final long REQUEST_INTERVAL_TICKS = 10L;
    private static long lastRequestGameTime = Long.MIN_VALUE / 2;

    private LapLeaderboardKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        // Request leaderboard data while the key is held, throttled to REQUEST_INTERVAL_TICKS.
        if (!ModKeyMappings.LAP_LEADERBOARD.m_90857_()) {
            return;
        }

        long now = minecraft.f_91073_.m_46467_();
        long ticksSinceLastRequest = now - lastRequestGameTime;
        // Skips while fewer than 10 ticks have passed: with the last request at 100, tick 105
        // skips and tick 110 sends. A negative gap, as when the tick count restarts lower in a new
        // world, sends at once; after a reset the gap is huge and positive, so it sends too.
        if (ticksSinceLastRequest >= 0L && ticksSinceLastRequest < REQUEST_INTERVAL_TICKS) {
            return;
        }

        lastRequestGameTime = now;
        ModNetwork.CHANNEL.sendToServer(new ServerboundLapLeaderboardRequestPacket());
    }

    static void resetRequestTimer() {
        lastRequestGameTime = Long.MIN_VALUE / 2;
    }
}
