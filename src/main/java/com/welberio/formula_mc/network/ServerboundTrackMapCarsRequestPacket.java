/*
 * Carries a client's request to start or stop receiving car positions for a track map, identified
 * by a map id. On the server thread it hands the request to TrackMapTrackingManager: subscribe
 * when the flag is true, unsubscribe otherwise.
 */
package com.welberio.formula_mc.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class ServerboundTrackMapCarsRequestPacket {
    private static final int MAX_MAP_ID_LENGTH = 64;

    private final String mapId;
    private final boolean subscribe;

    public ServerboundTrackMapCarsRequestPacket(String mapId, boolean subscribe) {
        this.mapId = mapId == null ? "" : mapId;
        this.subscribe = subscribe;
    }

    public static void encode(ServerboundTrackMapCarsRequestPacket packet, FriendlyByteBuf buffer) {
        // The map id is limited to 64 characters, the same limit decode reads with.
        buffer.m_130072_(packet.mapId, MAX_MAP_ID_LENGTH);
        buffer.writeBoolean(packet.subscribe);
    }

    public static ServerboundTrackMapCarsRequestPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundTrackMapCarsRequestPacket(
                buffer.m_130136_(MAX_MAP_ID_LENGTH),
                buffer.readBoolean()
        );
    }

    public static void handle(ServerboundTrackMapCarsRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no one to subscribe or unsubscribe, so the request
            // is dropped.
            if (player == null) {
                return;
            }

            if (packet.subscribe) {
                TrackMapTrackingManager.subscribe(player, packet.mapId);
            } else {
                // The manager only removes the subscription if it is for this same map id, so an
                // unsubscribe for an older map leaves a newer subscription in place.
                TrackMapTrackingManager.unsubscribe(player.m_20148_(), packet.mapId);
            }
        });
        context.setPacketHandled(true);
    }
}
