// Plain stand-in of the host's API for this mod: PlayerList.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players on the server, in join order. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Every player online. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** The online player with that UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Plain hook for the host: adds the player, then posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) {
            throw new IllegalStateException("Player already online");
        }
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Plain hook for the host: posts PlayerLoggedOutEvent, then removes the player. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }
}
