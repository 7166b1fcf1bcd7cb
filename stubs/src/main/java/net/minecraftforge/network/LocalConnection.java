// Plain stand-in of the host's network connection: the server and the one local client, in one JVM.
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Plain hooks the stand-in host sets: which server is running and which of its players the single
 * local client plays as. Packets for other players are dropped, as no other client exists.
 */
public final class LocalConnection {
    private static MinecraftServer server;
    private static ServerPlayer clientPlayer;

    private LocalConnection() {
    }

    public static void setServer(MinecraftServer running) {
        server = running;
    }

    public static MinecraftServer server() {
        return server;
    }

    /**
     * Connects the local client as {@code player}, after both sides accept each other's protocol
     * version on every channel.
     *
     * @throws IllegalStateException when a channel refuses the other side's version
     */
    public static void connect(MinecraftServer running, ServerPlayer player) {
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            if (!channel.acceptsVersions()) {
                throw new IllegalStateException("Channel " + channel.getName()
                        + " refused the protocol version " + channel.getProtocolVersion());
            }
        }
        server = running;
        clientPlayer = player;
    }

    /** The client leaves; the server keeps running. */
    public static void disconnect() {
        clientPlayer = null;
    }

    /** The server player the local client plays as, or null when no client is connected. */
    public static ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    /** Whether {@code player} is the local client's player. */
    public static boolean isLocalClient(ServerPlayer player) {
        return player != null && clientPlayer != null
                && (player == clientPlayer || player.m_20148_().equals(clientPlayer.m_20148_()));
    }
}
