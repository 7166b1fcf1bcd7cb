// Plain stand-in of the host's API for this mod: SimpleChannel.
//
// Delivery is immediate: send/sendToServer encode the message (its id as a varint, then the
// message's own encoder) into a FriendlyByteBuf, and the receiving side at once reads the id back,
// drops the packet if that id was registered for the other direction, decodes it and calls the
// handler with a NetworkEvent.Context. Work the handler enqueues runs on the server before (or at
// the end of) the next server tick, and at once on the client (see NetworkEvent.Context#enqueueWork).
// The receivers are given by LocalConnection: the server, and the one local client's player.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** One named channel with a table of message types by id. */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record MessageType<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> protocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    /** Plain: the message classes registered on this channel. */
    public java.util.Set<Class<?>> messageTypes() {
        return java.util.Set.copyOf(byType.keySet());
    }

    public String getProtocolVersion() {
        return protocolVersion.get();
    }

    /**
     * Whether the client accepts the server's version and the server the client's (both sides run
     * this same code, so each side's version is {@link #getProtocolVersion()}).
     */
    public boolean acceptsVersions() {
        String version = protocolVersion.get();
        return clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
    }

    /** Registers a message type that may travel both ways. */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    /**
     * Registers a message type under {@code index}; with a direction, a packet of it that arrives
     * travelling the other way is dropped. Registering the same pair again (a fresh boot) is
     * allowed; an index or type already taken by another pairing is an error.
     */
    public synchronized <M> void registerMessage(int index, Class<M> messageType,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        MessageType<?> atIndex = byIndex.get(index);
        if (atIndex != null && atIndex.type() != messageType) {
            throw new IllegalArgumentException("Channel " + name + ": id " + index + " is already "
                    + atIndex.type().getName());
        }
        MessageType<?> ofType = byType.get(messageType);
        if (ofType != null && ofType.index() != index) {
            throw new IllegalArgumentException("Channel " + name + ": " + messageType.getName()
                    + " is already id " + ofType.index());
        }
        MessageType<M> entry = new MessageType<>(index, messageType, encoder, decoder, messageConsumer,
                networkDirection);
        byIndex.put(index, entry);
        byType.put(messageType, entry);
    }

    /** Sends a message from the local client to the server, as the client's player. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = LocalConnection.clientPlayer();
        FriendlyByteBuf buffer = encode(message);
        if (sender == null) {
            LOGGER.debug("No client connected; {} dropped", message.getClass().getSimpleName());
            return;
        }
        receive(buffer, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Sends a message from the server to the target players (only the local client exists). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf buffer = encode(message);
            if (LocalConnection.isLocalClient(player)) {
                receive(buffer, target.getDirection(), null);
            }
        }
    }

    /** Writes the message's id and then its fields. */
    @SuppressWarnings("unchecked")
    public synchronized <M> FriendlyByteBuf encode(M message) {
        MessageType<M> type = (MessageType<M>) byType.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Channel " + name + ": unregistered message "
                    + message.getClass().getName());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(type.index());
        type.encoder().accept(message, buffer);
        return buffer;
    }

    /**
     * The receiving side: reads the id, drops a packet registered for the other direction, decodes
     * the rest and calls the handler.
     *
     * @param sender the sending player on the server; null on the client
     */
    public void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        int index = buffer.m_130242_();
        MessageType<?> type;
        synchronized (this) {
            type = byIndex.get(index);
        }
        if (type == null) {
            LOGGER.error("Channel {}: unknown message id {}", name, index);
            return;
        }
        if (type.direction().isPresent() && type.direction().get() != direction) {
            LOGGER.warn("Channel {}: {} arrived {}, but it is registered {}; dropped", name,
                    type.type().getSimpleName(), direction, type.direction().get());
            return;
        }
        handle(type, buffer, new NetworkEvent.Context(direction, sender));
    }

    private static <M> void handle(MessageType<M> type, FriendlyByteBuf buffer, NetworkEvent.Context context) {
        M message = type.decoder().apply(buffer);
        type.handler().accept(message, () -> context);
    }
}
