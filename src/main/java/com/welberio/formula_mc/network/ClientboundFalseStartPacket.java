/*
 * Tells one player's client that it made a false start. The packet carries a single game-time
 * value, which travels as one long and reaches ClientRaceStartState.falseStart on the client's
 * main thread.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientRaceStartState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundFalseStartPacket {
    /**
     * Stored and sent exactly as given, with no clamping, unlike the tick fields in the other
     * packets.
     */
    private final long penaltyUntilGameTime;

    public ClientboundFalseStartPacket(long penaltyUntilGameTime) {
        this.penaltyUntilGameTime = penaltyUntilGameTime;
    }

    public static void sendTo(ServerPlayer player, long penaltyUntilGameTime) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundFalseStartPacket(penaltyUntilGameTime));
    }

    public static void encode(ClientboundFalseStartPacket packet, FriendlyByteBuf buffer) {
        buffer.writeLong(packet.penaltyUntilGameTime);
    }

    public static ClientboundFalseStartPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundFalseStartPacket(buffer.readLong());
    }

    public static void handle(ClientboundFalseStartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued to the main thread and runs only on the client dist, so
        // ClientRaceStartState is not touched on a server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundFalseStartPacket packet) {
            ClientRaceStartState.falseStart(packet.penaltyUntilGameTime);
        }
    }
}
