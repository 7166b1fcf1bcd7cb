package com.welberio.formula_mc.race;

import com.welberio.formula_mc.network.ClientboundDriverRosterPacket;
import com.welberio.formula_mc.network.ClientboundRaceControlPacket;
import com.welberio.formula_mc.network.ClientboundRaceStartPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Synchronizes driver-visible session state when players join or leave a server. */
@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaceControlEvents {

    private RaceControlEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A player joining mid-session is sent the current race control and start state directly.
        ClientboundRaceControlPacket.sendTo(player);
        ClientboundRaceStartPacket.sendTo(player);
        // The roster is broadcast rather than sent to one player, so existing clients also see the
        // newcomer.
        ClientboundDriverRosterPacket.broadcast(player.m_20194_());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The broadcast on logout lets the remaining clients drop the departed driver, who is still in
        // the player list while this fires and so is left out of it.
        ClientboundDriverRosterPacket.broadcast(player.m_20194_(), player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This state is static and would otherwise carry into the next server started in the same
        // process.
        RaceSession.setFormationLap(false);
    }
}
