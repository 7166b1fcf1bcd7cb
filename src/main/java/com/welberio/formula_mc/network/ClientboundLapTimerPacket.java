/*
 * Sends a lap timer to the client: a running flag, a start game time, elapsed and best ticks,
 * completed laps, and three sector times, each with a status. The constructor turns any sector
 * arrays into exactly three clamped values, and encode and decode rely on that when they loop a
 * fixed three times. On the client's main thread every field goes to ClientLapTimerState.update.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientLapTimerState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundLapTimerPacket {
    private final boolean running;
    private final long startGameTime;
    private final long elapsedTicks;
    private final long bestElapsedTicks;
    private final int completedLaps;
    private final long[] sectorTicks;
    private final int[] sectorStatuses;

    public ClientboundLapTimerPacket(boolean running, long startGameTime, long elapsedTicks, long bestElapsedTicks, int completedLaps) {
        // Without sector data, both arrays start as three zeros and then go through the same
        // copying and clamping.
        this(running, startGameTime, elapsedTicks, bestElapsedTicks, completedLaps, new long[3], new int[3]);
    }

    public ClientboundLapTimerPacket(boolean running, long startGameTime, long elapsedTicks, long bestElapsedTicks, int completedLaps,
            long[] sectorTicks, int[] sectorStatuses) {
        this.running = running;
        this.startGameTime = startGameTime;
        this.elapsedTicks = elapsedTicks;
        this.bestElapsedTicks = bestElapsedTicks;
        // Only the lap count is clamped here; the start time and the elapsed and best ticks are
        // kept as given, negatives included.
        this.completedLaps = Math.max(0, completedLaps);
        this.sectorTicks = copyLongs(sectorTicks);
        this.sectorStatuses = copyInts(sectorStatuses);
    }

    public static void encode(ClientboundLapTimerPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.running);
        buffer.writeLong(packet.startGameTime);
        buffer.writeLong(packet.elapsedTicks);
        buffer.writeLong(packet.bestElapsedTicks);
        buffer.m_130130_(packet.completedLaps);
        // Each of the three sectors is written as its ticks followed by its status; after the
        // constructor both arrays have length three, so index 2 is always valid.
        for (int i = 0; i < 3; i++) {
            buffer.writeLong(packet.sectorTicks[i]);
            buffer.m_130130_(packet.sectorStatuses[i]);
        }
    }

    public static ClientboundLapTimerPacket decode(FriendlyByteBuf buffer) {
        boolean running = buffer.readBoolean();
        long startGameTime = buffer.readLong();
        long elapsedTicks = buffer.readLong();
        long bestElapsedTicks = buffer.readLong();
        int completedLaps = buffer.m_130242_();
        // Fixed three-element arrays mirror encode's three iterations and the ticks-then-status
        // order.
        long[] sectorTicks = new long[3];
        int[] sectorStatuses = new int[3];
        for (int i = 0; i < 3; i++) {
            sectorTicks[i] = buffer.readLong();
            sectorStatuses[i] = buffer.m_130242_();
        }
        return new ClientboundLapTimerPacket(running, startGameTime, elapsedTicks, bestElapsedTicks, completedLaps,
                sectorTicks, sectorStatuses);
    }

    public static void handle(ClientboundLapTimerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundLapTimerPacket packet) {
            ClientLapTimerState.update(packet.running, packet.startGameTime, packet.elapsedTicks, packet.bestElapsedTicks,
                    packet.completedLaps, packet.sectorTicks, packet.sectorStatuses);
        }
    }

    private static long[] copyLongs(long[] source) {
        long[] copy = new long[3];
        if (source != null) {
            // At most three values are copied; a longer source is cut short, and a shorter or null
            // one leaves the rest at 0. For example, {10, -4} becomes {10, 0, 0} after the clamp
            // below.
            System.arraycopy(source, 0, copy, 0, Math.min(3, source.length));
        }
        for (int i = 0; i < 3; i++) {
            copy[i] = Math.max(0L, copy[i]);
        }
        return copy;
    }

    private static int[] copyInts(int[] source) {
        int[] copy = new int[3];
        if (source != null) {
            System.arraycopy(source, 0, copy, 0, Math.min(3, source.length));
        }
        for (int i = 0; i < 3; i++) {
            // Each status is held between SECTOR_STATUS_NONE and SECTOR_STATUS_PURPLE, so a value
            // past either end is replaced by that end.
            copy[i] = Math.max(ClientLapTimerState.SECTOR_STATUS_NONE, Math.min(ClientLapTimerState.SECTOR_STATUS_PURPLE, copy[i]));
        }
        return copy;
    }
}
