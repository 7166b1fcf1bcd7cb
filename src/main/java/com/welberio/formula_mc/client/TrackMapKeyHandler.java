/*
 * Watches the TRACK_MAP key on each client tick's END phase. If a TrackMapScreen is already
 * showing, a press clears the current screen. Otherwise it sends a ServerboundOpenTrackMapPacket,
 * but only when a player and level exist and no other screen is open.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundOpenTrackMapPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Requests the track map from the server when its key is pressed, or closes the map if it is open. */
@Mod.EventBusSubscriber(modid = "formula_mc", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrackMapKeyHandler {
    private TrackMapKeyHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        boolean pressed = false;
        while (ModKeyMappings.TRACK_MAP.m_90859_()) pressed = true;
        if (!pressed) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TrackMapScreen) {
            mc.m_91152_(null);
            return;
        }
        // Requests are suppressed while any other screen is open, so the key never replaces
        // another menu.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        ModNetwork.CHANNEL.sendToServer(new ServerboundOpenTrackMapPacket());
    }
}
