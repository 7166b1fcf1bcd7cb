/*
 * Handles a request to put an online player on a race team or take them off it, carried as two
 * strings. The handler needs a sender for whom m_20310_(2) holds. It finds the target by
 * case-insensitive name in the server's player list and stores the choice through
 * RaceSession.setDriverTeam, keyed by the target's m_20148_(). It then reports the result to the
 * sender and broadcasts the driver roster.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.race.RaceSession;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * op → change a driver's team (or clear it by sending empty team key).
 * Server re-broadcasts roster after the change.
 */
public class ServerboundDriverTeamPacket {

    private final String playerName;
    /** Team key, or empty string to clear assignment. */
    private final String teamKey;

    public ServerboundDriverTeamPacket(String playerName, String teamKey) {
        // Nulls become empty strings so encode never writes null. An empty teamKey is how the
        // handler recognises a clear.
        this.playerName = playerName == null ? "" : playerName;
        this.teamKey = teamKey == null ? "" : teamKey;
    }

    public static void encode(ServerboundDriverTeamPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.playerName);
        buf.m_130070_(msg.teamKey);
    }

    public static ServerboundDriverTeamPacket decode(FriendlyByteBuf buf) {
        return new ServerboundDriverTeamPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(ServerboundDriverTeamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer admin = context.getSender();
            if (admin == null) {
                return;
            }
            // A sender failing m_20310_(2) gets only the no_permission message, and no team
            // changes.
            if (!admin.m_20310_(2)) {
                admin.m_213846_(Component.m_237115_("message.formula_mc.race_control.no_permission"));
                return;
            }
            MinecraftServer server = admin.m_20194_();
            if (server == null) {
                return;
            }
            ServerPlayer target = findPlayer(server, msg.playerName);
            if (target == null) {
                admin.m_213846_(Component.m_237115_("message.formula_mc.stewards.no_driver"));
                return;
            }
            // An empty key maps to null. Whatever Team.byKey returns for other keys is stored
            // as-is, and a null result also takes the unassigned branch below.
            RaceSession.Team team = msg.teamKey.isEmpty() ? null : RaceSession.Team.byKey(msg.teamKey);
            RaceSession.setDriverTeam(target.m_20148_(), team);
            if (team == null) {
                admin.m_213846_(Component.m_237110_("message.formula_mc.teams.unassigned",
                        target.m_36316_().getName()));
            } else {
                admin.m_213846_(Component.m_237110_("message.formula_mc.teams.assigned",
                        target.m_36316_().getName(),
                        Component.m_237115_(team.translationKey())));
            }
            // Runs after both the assigned and the unassigned outcome, so clients receive the
            // roster after every change.
            ClientboundDriverRosterPacket.broadcast(server);
        });
        context.setPacketHandled(true);
    }

    private static ServerPlayer findPlayer(MinecraftServer server, String name) {
        // Locale.ROOT keeps the lowercasing independent of the server's locale. "Racer_1" and
        // "racer_1" both match, and if several players match, the first in list order wins.
        String needle = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_36316_().getName().toLowerCase(Locale.ROOT).equals(needle)) {
                return player;
            }
        }
        return null;
    }
}
