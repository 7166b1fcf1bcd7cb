/*
 * Lets a client turn the race's formation lap on or off with one boolean. On the server thread,
 * the handler checks the sender, stores the flag through RaceSession.setFormationLap, and
 * broadcasts ClientboundRaceControlPacket to the server's players.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundFormationLapPacket(boolean active) {

    public static void encode(ServerboundFormationLapPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active());
    }

    public static ServerboundFormationLapPacket decode(FriendlyByteBuf buf) {
        return new ServerboundFormationLapPacket(buf.readBoolean());
    }

    public static void handle(ServerboundFormationLapPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Returns without any reply when there is no sender or the sender has no server.
            if (player == null || player.m_20194_() == null) {
                return;
            }
            // A sender failing m_20310_(2) gets the no_permission message and a
            // ClientboundRaceControlPacket addressed to them alone. The formation lap flag is left
            // unchanged.
            if (!player.m_20310_(2)) {
                player.m_213846_(Component.m_237115_("message.formula_mc.race_control.no_permission"));
                ClientboundRaceControlPacket.sendTo(player);
                return;
            }
            RaceSession.setFormationLap(msg.active());
            ClientboundRaceControlPacket.broadcast(player.m_20194_());
        });
        context.setPacketHandled(true);
    }
}
