/*
 * Tells a client to show a steward notice: either a timed one lasting durationTicks, or a
 * persistent one whose visibility is set by the visible flag. The server builds it with one of the
 * two constructors, and encode and decode carry the six fields in order. On the client, handle
 * uses the persistent flag to choose which ClientStewardNoticeState method receives the values.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientStewardNoticeState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundStewardNoticePacket {
    private final String titleKey;
    private final String subtitleKey;
    private final int accentColor;
    private final long durationTicks;
    private final boolean persistent;
    private final boolean visible;

    /**
     * Short form for a timed notice: persistent is false and visible is true.
     */
    public ClientboundStewardNoticePacket(String titleKey, String subtitleKey, int accentColor, long durationTicks) {
        this(titleKey, subtitleKey, accentColor, durationTicks, false, true);
    }

    public ClientboundStewardNoticePacket(
            String titleKey,
            String subtitleKey,
            int accentColor,
            long durationTicks,
            boolean persistent,
            boolean visible
    ) {
        // Null keys become empty strings, so encode always has strings to write.
        this.titleKey = titleKey == null ? "" : titleKey;
        this.subtitleKey = subtitleKey == null ? "" : subtitleKey;
        this.accentColor = accentColor;
        // Duration is floored at 1 tick, so 0 or -20 becomes 1; this also applies to packets
        // rebuilt by decode.
        this.durationTicks = Math.max(1L, durationTicks);
        this.persistent = persistent;
        this.visible = visible;
    }

    public static void encode(ClientboundStewardNoticePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.titleKey);
        buffer.m_130070_(packet.subtitleKey);
        buffer.writeInt(packet.accentColor);
        buffer.writeLong(packet.durationTicks);
        buffer.writeBoolean(packet.persistent);
        buffer.writeBoolean(packet.visible);
    }

    /**
     * Reads the fields back in encode's order; the two booleans are persistent and then visible,
     * and swapping them would flip their meaning.
     */
    public static ClientboundStewardNoticePacket decode(FriendlyByteBuf buffer) {
        return new ClientboundStewardNoticePacket(
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.readLong(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void handle(ClientboundStewardNoticePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.handle(packet)
        ));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundStewardNoticePacket packet) {
            // Persistent notices ignore durationTicks and pass the visible flag; timed notices
            // pass durationTicks and ignore the visible flag.
            if (packet.persistent) {
                ClientStewardNoticeState.setPersistent(
                        packet.titleKey,
                        packet.subtitleKey,
                        packet.accentColor,
                        packet.visible
                );
            } else {
                ClientStewardNoticeState.show(packet.titleKey, packet.subtitleKey, packet.accentColor, packet.durationTicks);
            }
        }
    }
}
