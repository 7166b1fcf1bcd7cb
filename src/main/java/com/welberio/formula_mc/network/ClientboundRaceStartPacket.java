/*
 * Sends the start-light timing held by RaceSession to one player or to every player; on the client
 * it goes to ClientRaceStartState. The packet holds three values, a sequence id and two game
 * times. current reads them fresh on every send, and encode and decode keep them in the same
 * order.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientRaceStartState;
import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundRaceStartPacket {
    private final int sequenceId;
    private final long startLightsGameTime;
    private final long lightsOutGameTime;

    /**
     * Values are stored exactly as given; nothing is clamped or defaulted here.
     */
    public ClientboundRaceStartPacket(int sequenceId, long startLightsGameTime, long lightsOutGameTime) {
        this.sequenceId = sequenceId;
        this.startLightsGameTime = startLightsGameTime;
        this.lightsOutGameTime = lightsOutGameTime;
    }

    /**
     * Reads RaceSession at the moment of the call, so sending again after the session changes
     * delivers the new sequence and times.
     */
    public static ClientboundRaceStartPacket current() {
        return new ClientboundRaceStartPacket(
                RaceSession.startSequenceId(),
                RaceSession.startLightsGameTime(),
                RaceSession.lightsOutGameTime()
        );
    }

    public static void sendTo(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), current());
    }

    /**
     * Builds one snapshot and sends that same packet to every player.
     */
    public static void broadcast(MinecraftServer server) {
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), current());
    }

    /**
     * sequenceId uses the write that decode pairs with m_130242_, while the two times are plain
     * longs.
     */
    public static void encode(ClientboundRaceStartPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.sequenceId);
        buffer.writeLong(packet.startLightsGameTime);
        buffer.writeLong(packet.lightsOutGameTime);
    }

    public static ClientboundRaceStartPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundRaceStartPacket(
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.readLong()
        );
    }

    /**
     * Queued onto the main thread and run only on the client; the packet is marked handled as soon
     * as it is queued.
     */
    public static void handle(ClientboundRaceStartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.handle(packet)
        ));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundRaceStartPacket packet) {
            ClientRaceStartState.update(packet.sequenceId, packet.startLightsGameTime, packet.lightsOutGameTime);
        }
    }
}
