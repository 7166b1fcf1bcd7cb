/*
 * Starts a race at the request of a sender who passes m_20310_(2). It sets RACE mode even if a
 * race is already running, and resets lap state and start penalties on every FormulaCarEntity
 * found in each level. It then starts the race lights at the current tick and broadcasts the
 * race-control state, followed by the race-start packet.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRaceStartPacket {
    public static void encode(ServerboundRaceStartPacket packet, FriendlyByteBuf buffer) {
    }

    public static ServerboundRaceStartPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRaceStartPacket();
    }

    public static void handle(ServerboundRaceStartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (!player.m_20310_(2)) {
                player.m_213846_(Component.m_237115_("message.formula_mc.race_control.no_permission"));
                // A refusal only sends a message to the sender; unlike the race-control update, no
                // state packet is sent back.
                return;
            }

            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            // Cars are reset before startRaceLights records now, and all of this runs in one
            // queued task, so the reset and the light start share the same tick.
            RaceSession.setMode(RaceSession.Mode.RACE);
            resetAllCars(server);
            long now = server.m_129783_().m_46467_();
            RaceSession.startRaceLights(now);
            ClientboundRaceControlPacket.broadcast(server);
            ClientboundRaceStartPacket.broadcast(server);
        });
        context.setPacketHandled(true);
    }

    private static void resetAllCars(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            // This uses the same box as the race-control handler: ±30,000,000 horizontally and
            // m_141937_ to m_151558_ vertically.
            for (FormulaCarEntity car : level.m_45976_(FormulaCarEntity.class, new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000))) {
                car.resetLapSessionState();
                car.clearRaceStartPenalty();
            }
        }
    }
}
