/*
 * Carries a lap leaderboard for one mode key to the client. Each player's entry holds a running
 * flag, current, last and best ticks, completed race laps, a status key, and race total and
 * penalty ticks. The class has no send method, so callers build the entries and send the packet
 * themselves. encode writes the mode key, a count and nine fields per entry, and decode must read
 * them in exactly that order. The client passes the mode key and entries to
 * ClientLapLeaderboardState.update.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientLapLeaderboardState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundLapLeaderboardPacket {
    private final String modeKey;
    private final List<Entry> entries;

    public ClientboundLapLeaderboardPacket(String modeKey, List<Entry> entries) {
        this.modeKey = modeKey;
        this.entries = List.copyOf(entries);
    }

    public static void encode(ClientboundLapLeaderboardPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.modeKey);
        // The entry count follows the mode key, so decode knows how many nine-field groups to
        // read.
        buffer.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) {
            buffer.m_130070_(entry.playerName);
            buffer.writeBoolean(entry.running);
            buffer.writeLong(entry.currentTicks);
            buffer.writeLong(entry.lastTicks);
            buffer.writeLong(entry.bestTicks);
            buffer.m_130130_(entry.raceCompletedLaps);
            buffer.m_130070_(entry.nowStatusKey);
            buffer.writeLong(entry.raceTotalTicks);
            buffer.writeLong(entry.penaltyTicks);
        }
    }

    public static ClientboundLapLeaderboardPacket decode(FriendlyByteBuf buffer) {
        String modeKey = buffer.m_130277_();
        int size = buffer.m_130242_();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so these reads happen in the order encode
            // wrote the fields; reordering the arguments would misread every later value.
            entries.add(new Entry(buffer.m_130277_(), buffer.readBoolean(),
                    buffer.readLong(), buffer.readLong(), buffer.readLong(),
                    buffer.m_130242_(), buffer.m_130277_(),
                    buffer.readLong(), buffer.readLong()));
        }
        return new ClientboundLapLeaderboardPacket(modeKey, entries);
    }

    public static void handle(ClientboundLapLeaderboardPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    public List<Entry> entries() {
        // Returns the list made by List.copyOf, so callers cannot add or remove entries.
        return entries;
    }

    public String modeKey() {
        return modeKey;
    }

    public static final class Entry {
        public final String playerName;
        public final boolean running;
        public final long currentTicks;
        public final long lastTicks;
        public final long bestTicks;
        public final int raceCompletedLaps;
        public final String nowStatusKey;
        public final long raceTotalTicks;
        public final long penaltyTicks;

        public Entry(String playerName, boolean running, long currentTicks, long lastTicks, long bestTicks, int raceCompletedLaps,
                String nowStatusKey) {
            // The shorter form sets race total and penalty ticks to 0.
            this(playerName, running, currentTicks, lastTicks, bestTicks, raceCompletedLaps, nowStatusKey, 0L, 0L);
        }

        public Entry(String playerName, boolean running, long currentTicks, long lastTicks, long bestTicks, int raceCompletedLaps,
                String nowStatusKey, long raceTotalTicks, long penaltyTicks) {
            this.playerName = playerName;
            this.running = running;
            // Negative tick and lap values are clamped to zero, for example currentTicks -5 is
            // stored as 0, so no negative count is ever encoded.
            this.currentTicks = Math.max(0L, currentTicks);
            this.lastTicks = Math.max(0L, lastTicks);
            this.bestTicks = Math.max(0L, bestTicks);
            this.raceCompletedLaps = Math.max(0, raceCompletedLaps);
            // A null status becomes empty, but playerName is kept as given.
            this.nowStatusKey = nowStatusKey == null ? "" : nowStatusKey;
            this.raceTotalTicks = Math.max(0L, raceTotalTicks);
            this.penaltyTicks = Math.max(0L, penaltyTicks);
        }
    }

    private static final class ClientOnly {
        private static void handle(ClientboundLapLeaderboardPacket packet) {
            // The packet's own Entry objects are passed through without conversion.
            ClientLapLeaderboardState.update(packet.modeKey, packet.entries);
        }
    }
}
