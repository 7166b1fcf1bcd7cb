/*
 * Builds a name-sorted list of the server's players, each with the key of the team RaceSession
 * assigns them, and sends it to one player or to every client. current(server, leaving) is the
 * only builder, and sendTo and both broadcast overloads go through it. encode writes a count and
 * then a name and a team key for each entry, and decode reads them back in that order. On the
 * client the list goes into ClientDriverRosterState, and an AdminRaceControlScreen that is already
 * open is told to resync.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.AdminRaceControlScreen;
import com.welberio.formula_mc.client.ClientDriverRosterState;
import com.welberio.formula_mc.race.RaceSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundDriverRosterPacket {
    private final List<Entry> entries;

    public ClientboundDriverRosterPacket(List<Entry> entries) {
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
        // change what gets encoded.
        this.entries = List.copyOf(entries);
    }

    public static ClientboundDriverRosterPacket current(MinecraftServer server) {
        return current(server, null);
    }

    private static ClientboundDriverRosterPacket current(MinecraftServer server, ServerPlayer leaving) {
        List<Entry> entries = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players are compared by identity, so a broadcast sent while the leaving player is
            // still listed leaves them out; with leaving null no player matches and nobody is
            // skipped.
            if (player == leaving) {
                continue;
            }
            RaceSession.Team team = RaceSession.driverTeam(player.m_20148_());
            // A player without a team gets an empty key instead of null, so encode never has to
            // write a null string.
            entries.add(new Entry(player.m_36316_().getName(), team == null ? "" : team.key()));
        }
        // Case-insensitive order sorts "alex", "Bob", "carl" in that order; natural String order
        // would put "Bob" first because capitals sort before lowercase letters.
        entries.sort(Comparator.comparing(entry -> entry.playerName, String.CASE_INSENSITIVE_ORDER));
        return new ClientboundDriverRosterPacket(entries);
    }

    public static void sendTo(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), current(player.m_20194_()));
    }

    public static void broadcast(MinecraftServer server) {
        broadcast(server, null);
    }

    /** The roster without a player who is leaving; null leaves nobody out. */
    public static void broadcast(MinecraftServer server, ServerPlayer leaving) {
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), current(server, leaving));
    }

    public static void encode(ClientboundDriverRosterPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) {
            buffer.m_130070_(entry.playerName);
            buffer.m_130070_(entry.teamKey);
        }
    }

    public static ClientboundDriverRosterPacket decode(FriendlyByteBuf buffer) {
        // The count read here must match the count encode wrote first; it also sets the list's
        // initial capacity.
        int size = buffer.m_130242_();
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(new Entry(buffer.m_130277_(), buffer.m_130277_()));
        }
        return new ClientboundDriverRosterPacket(entries);
    }

    public static void handle(ClientboundDriverRosterPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued onto the main thread, and DistExecutor runs it only on the client
        // dist, so ClientOnly's client classes are not loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    public static final class Entry {
        public final String playerName;
        public final String teamKey;

        public Entry(String playerName, String teamKey) {
            // Null name or key becomes an empty string, so both fields are always non-null when
            // encoded.
            this.playerName = playerName == null ? "" : playerName;
            this.teamKey = teamKey == null ? "" : teamKey;
        }
    }

    private static final class ClientOnly {
        private static void handle(ClientboundDriverRosterPacket packet) {
            // The entries are converted into the client state's own Entry type before the screen
            // is refreshed.
            ClientDriverRosterState.update(packet.entries.stream()
                    .map(entry -> new ClientDriverRosterState.Entry(entry.playerName, entry.teamKey))
                    .toList());
            // Only a race control screen that is already open is refreshed; this handler never
            // opens one.
            if (Minecraft.m_91087_().f_91080_ instanceof AdminRaceControlScreen screen) {
                screen.syncFromServer();
            }
        }
    }
}
