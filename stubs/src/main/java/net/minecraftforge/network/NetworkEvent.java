// Plain stand-in of the host's API for this mod: NetworkEvent.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class NetworkEvent extends Event {
    /**
     * What a packet handler is given: the direction, the sending player (on the server; null on the
     * client), and a way to run work on the receiving side.
     */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent a serverbound packet; null for a packet the client received. */
        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Runs {@code work} on the receiving side. On the server it joins the server's task queue,
         * which runs before or at the end of the next server tick ({@link MinecraftServer#queue}); the
         * client side of the stand-in has no thread or queue of its own, so there it runs at once.
         */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            Runnable task = () -> {
                try {
                    work.run();
                    future.complete(null);
                } catch (RuntimeException | Error e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            };
            MinecraftServer server = direction.isServerbound() ? LocalConnection.server() : null;
            if (server != null) {
                server.queue(task);
            } else {
                task.run();
            }
            return future;
        }

        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
