/*
 * Asks the client to open the pit stop screen for a car identified by its entity id. The packet
 * carries only that id and has no send method, and the client opens PitStopScreen on its main
 * thread.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.PitStopScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundOpenPitStopPacket {
    /**
     * Passed unchanged to PitStopScreen.open.
     */
    private final int carId;

    public ClientboundOpenPitStopPacket(int carId) {
        this.carId = carId;
    }

    public static void encode(ClientboundOpenPitStopPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.carId);
    }

    public static ClientboundOpenPitStopPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundOpenPitStopPacket(buffer.m_130242_());
    }

    public static void handle(ClientboundOpenPitStopPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The screen opens only on the client dist and from the main thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundOpenPitStopPacket packet) {
            PitStopScreen.open(packet.carId);
        }
    }
}
