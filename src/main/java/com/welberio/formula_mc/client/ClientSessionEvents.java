/*
 * On both logging in and logging out, wipes every client store that mirrors server state, so
 * values from one server never show on the next. It also resets the leaderboard request timer, so
 * the first key press on a new connection sends a request at once.
 */
package com.welberio.formula_mc.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientSessionEvents {
    private ClientSessionEvents() {
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        clearServerState();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearServerState();
    }

    private static void clearServerState() {
        ClientLapLeaderboardState.clear();
        ClientLapTimerState.clear();
        ClientRaceControlState.clear();
        ClientRaceStartState.clear();
        ClientStewardNoticeState.clear();
        ClientDriverRosterState.clear();
        LapLeaderboardKeyHandler.resetRequestTimer();
    }
}
