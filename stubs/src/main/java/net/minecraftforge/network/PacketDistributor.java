// Plain stand-in of the host's API for this mod: PacketDistributor.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Picks the players a clientbound packet goes to. */
public class PacketDistributor<T> {
    /** The one player given. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> List.of(player));

    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(ignored -> allPlayers());

    private final Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> resolver.apply(null));
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = LocalConnection.server();
        if (server != null) {
            return List.copyOf(server.m_6846_().m_11314_());
        }
        ServerPlayer client = LocalConnection.clientPlayer();
        return client == null ? List.of() : List.of(client);
    }

    /** The players a packet is for, worked out when it is sent. */
    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }

        public NetworkDirection getDirection() {
            return NetworkDirection.PLAY_TO_CLIENT;
        }
    }
}
