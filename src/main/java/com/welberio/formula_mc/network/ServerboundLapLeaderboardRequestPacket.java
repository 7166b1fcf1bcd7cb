/*
 * Builds the lap leaderboard that a client asks for and sends it back to that player alone. handle
 * defers the work to the server thread. currentEntries then gathers rows through collectEntries
 * and sorts them with either the race comparator or the qualification order, as chosen by
 * RaceSession.isRace(). Rows come from three places, in priority order: a final stored RaceSession
 * result (DNF or finished), a live row built from the car each online player drives, and any
 * stored results left over, such as those for players without a car.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.race.RaceSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerboundLapLeaderboardRequestPacket {
    /**
     * The packet has no fields, so encoding writes nothing and decode just builds a fresh
     * instance; the request itself is the whole message.
     */
    public static void encode(ServerboundLapLeaderboardRequestPacket packet, FriendlyByteBuf buffer) {
    }

    public static ServerboundLapLeaderboardRequestPacket decode(FriendlyByteBuf buffer) {
        return new ServerboundLapLeaderboardRequestPacket();
    }

    public static void handle(ServerboundLapLeaderboardRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued rather than run inline, and a missing sender or server ends it
        // without any reply.
        context.enqueueWork(() -> {
            ServerPlayer requester = context.getSender();
            if (requester == null) {
                return;
            }
            MinecraftServer server = requester.m_20194_();
            if (server == null) {
                return;
            }

            List<ClientboundLapLeaderboardPacket.Entry> entries = currentEntries(server);
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> requester),
                new ClientboundLapLeaderboardPacket(RaceSession.mode().key(), entries)
            );
        });
        context.setPacketHandled(true);
    }

    /**
     * This is public so that other code can build the same sorted rows. The list is the new
     * ArrayList from collectEntries, so sorting it in place leaves the RaceSession.results() map
     * unchanged.
     */
    public static List<ClientboundLapLeaderboardPacket.Entry> currentEntries(MinecraftServer server) {
        List<ClientboundLapLeaderboardPacket.Entry> entries = collectEntries(server);
        if (RaceSession.isRace()) {
            entries.sort(raceComparator(server));
        } else {
            // Qualification order puts non-DNF rows before DNF rows (false sorts before true),
            // then sorts by best lap ascending, then by name ignoring case. For example, a best of
            // 1200 ranks above 1350, and a row with best 0 goes below both.
            entries.sort(Comparator
                .comparing(ServerboundLapLeaderboardRequestPacket::isDnf)
                .thenComparingLong(ServerboundLapLeaderboardRequestPacket::qualificationSortTime)
                .thenComparing(entry -> entry.playerName, String.CASE_INSENSITIVE_ORDER));
        }
        return entries;
    }

    private static List<ClientboundLapLeaderboardPacket.Entry> collectEntries(MinecraftServer server) {
        // The LinkedHashMap keyed by UUID keeps one row per player in insertion order, with online
        // players first. The later sort is stable, so this order only matters among rows that tie
        // on every key, including name.
        Map<UUID, ClientboundLapLeaderboardPacket.Entry> entries = new LinkedHashMap<>();
        Map<UUID, ClientboundLapLeaderboardPacket.Entry> storedResults = RaceSession.results();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ClientboundLapLeaderboardPacket.Entry stored = storedResults.get(player.m_20148_());
            // A stored DNF or finished race result wins over live data, so a final time is not
            // overwritten by whatever the car reports afterwards.
            if (stored != null && (isDnf(stored) || isFinishedRaceResult(stored))) {
                entries.put(player.m_20148_(), stored);
                continue;
            }

            FormulaCarEntity car = findDrivenCar(player);
            // An online player without a car gets no live row here, but a stored result of theirs
            // is still added by the loop below.
            if (car == null) {
                continue;
            }
            entries.put(player.m_20148_(), entryFor(player, car, stored));
        }
        for (Map.Entry<UUID, ClientboundLapLeaderboardPacket.Entry> result : storedResults.entrySet()) {
            // putIfAbsent keeps the rows already placed and adds stored results for everyone else,
            // including UUIDs not in the online player list.
            entries.putIfAbsent(result.getKey(), result.getValue());
        }
        return new ArrayList<>(entries.values());
    }

    private static FormulaCarEntity findDrivenCar(ServerPlayer player) {
        if (player.m_20202_() instanceof FormulaCarEntity car) {
            return car;
        }

        // When m_20202_ gives no FormulaCarEntity, the box from m_20191_().m_82400_(12.0) is
        // searched for cars whose m_6688_ is this player. The first match is used, or null if
        // there is none.
        AABB searchBox = player.m_20191_().m_82400_(12.0);
        List<FormulaCarEntity> nearbyCars = player.m_284548_().m_6443_(
            FormulaCarEntity.class,
            searchBox,
            nearbyCar -> nearbyCar.m_6688_() == player
        );
        return nearbyCars.isEmpty() ? null : nearbyCars.get(0);
    }

    private static ClientboundLapLeaderboardPacket.Entry entryFor(ServerPlayer player, FormulaCarEntity car, ClientboundLapLeaderboardPacket.Entry stored) {
        // A missing stored result counts as 0 for both totals. Taking the max keeps totals from
        // dropping when the car's own counters are lower: a car total of 0 with a stored total of
        // 2400 gives 2400.
        long storedRaceTotalTicks = stored == null ? 0L : stored.raceTotalTicks;
        long storedPenaltyTicks = stored == null ? 0L : stored.penaltyTicks;
        return new ClientboundLapLeaderboardPacket.Entry(
            player.m_36316_().getName(),
            car.isLapTimerRunning(),
            car.getLapTimerCurrentElapsedTicks(),
            car.getLapTimerLastElapsedTicks(),
            car.getLapTimerBestElapsedTicks(),
            car.getRaceCompletedLaps(),
            car.getPitTimingStatusKey(),
            Math.max(car.getRaceTotalElapsedTicks(), storedRaceTotalTicks),
            Math.max(car.getPenaltyTicks(), storedPenaltyTicks)
        );
    }
    /**
     * A best of zero or less means no lap has been set, and Long.MAX_VALUE places such rows after
     * every real time.
     */
    private static long qualificationSortTime(ClientboundLapLeaderboardPacket.Entry entry) {
        return entry.bestTicks > 0 ? entry.bestTicks : Long.MAX_VALUE;
    }

    private static Comparator<ClientboundLapLeaderboardPacket.Entry> raceComparator(MinecraftServer server) {
        // Race order puts non-DNF rows first, then more completed laps first, then raceSortTime
        // ascending, then name ignoring case. For example, 5 laps beats 4 laps whatever the times.
        // Two 5-lap finishers with totals 24000+0 and 23800+300 rank 24000 ahead of 24100.
        return Comparator
            .comparing(ServerboundLapLeaderboardRequestPacket::isDnf)
            .thenComparing(Comparator
                .comparingInt((ClientboundLapLeaderboardPacket.Entry entry) -> entry.raceCompletedLaps)
                .reversed())
            .thenComparingLong(entry -> raceSortTime(server, entry))
            .thenComparing(entry -> entry.playerName, String.CASE_INSENSITIVE_ORDER);
    }

    private static boolean isDnf(ClientboundLapLeaderboardPacket.Entry entry) {
        // A row is DNF only by its status key text; any other key, null included, is not DNF.
        return "hud.formula_mc.leaderboard.dnf".equals(entry.nowStatusKey);
    }

    private static long raceSortTime(MinecraftServer server, ClientboundLapLeaderboardPacket.Entry entry) {
        if (isFinishedRaceResult(entry)) {
            return entry.raceTotalTicks + entry.penaltyTicks;
        }
        // Unfinished rows without a running timer sort after every row that has a time.
        if (!entry.running) {
            return Long.MAX_VALUE;
        }
        // A running row is ranked by the tick its current lap timer started, which is now minus
        // the elapsed ticks. At now 10000, elapsed 300 gives 9700 and elapsed 500 gives 9500, so
        // the driver further into the lap ranks ahead.
        return server.m_129783_().m_46467_() - entry.currentTicks;
    }

    private static boolean isFinishedRaceResult(ClientboundLapLeaderboardPacket.Entry entry) {
        // A result is final only in race mode with a lap limit, at or past the target lap count,
        // and with a positive total. With a target of 5, a row with 5 laps and total 24000 is
        // final; 5 laps with total 0 is not.
        return RaceSession.isRace()
            && RaceSession.hasLapLimit()
            && entry.raceCompletedLaps >= RaceSession.targetLaps()
            && entry.raceTotalTicks > 0L;
    }
}
