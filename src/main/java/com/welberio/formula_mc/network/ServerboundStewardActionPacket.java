/*
 * Carries a race-control request naming a target player and an action key, and applies it on the
 * server thread when the sender passes the permission check. The action key picks one of four
 * paths. A DNF or a five-second penalty updates the driver's car and RaceSession, then sends the
 * leaderboard to every online player. Return-position and blue-flag notices are on/off toggles
 * kept per target UUID in the shared static ACTIVE_PERSISTENT_ACTIONS map, and a DNF clears both.
 * Any action key that matches none of the four constants does nothing, and the sender gets no
 * reply.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.race.RaceSession;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ServerboundStewardActionPacket {
    /**
     * These keys are matched exactly and case-sensitively with equals in handle, so the client
     * must send one of these strings unchanged.
     */
    public static final String ACTION_DNF = "dnf";
    public static final String ACTION_RETURN_POSITION = "return_position";
    public static final String ACTION_FIVE_SECOND_PENALTY = "five_second_penalty";
    public static final String ACTION_BLUE_FLAG = "blue_flag";

    private final String targetPlayerName;
    private final String actionKey;
    private static final int RED = 0xFFE10600;
    private static final int YELLOW = 0xFFFFD400;
    private static final int ORANGE = 0xFFFF9B00;
    private static final int BLUE = 0xFF1E7BFF;
    /**
     * Display length sent with every steward notice: 4 * 30 = 120 ticks.
     */
    private static final long NOTICE_TICKS = 4L * 30L;
    /**
     * 5 * 20 = 100 ticks, added both to the car (when found) and to the RaceSession penalty for
     * the driver.
     */
    private static final long FIVE_SECOND_PENALTY_TICKS = 5L * 20L;
    /**
     * Tracks which toggle actions are on for each target UUID and is shared by every packet.
     * togglePersistentNotice can leave an empty set behind, while clearPersistentNotice removes
     * the entry once its set is empty.
     */
    private static final Map<UUID, Set<String>> ACTIVE_PERSISTENT_ACTIONS = new ConcurrentHashMap<>();

    public ServerboundStewardActionPacket(String targetPlayerName, String actionKey) {
        // Nulls become empty strings so encode always has a string to write; an empty name can
        // only match a player whose name is empty.
        this.targetPlayerName = targetPlayerName == null ? "" : targetPlayerName;
        this.actionKey = actionKey == null ? "" : actionKey;
    }

    /**
     * Write order must match decode: target name first, then action key.
     */
    public static void encode(ServerboundStewardActionPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.targetPlayerName);
        buffer.m_130070_(packet.actionKey);
    }

    public static ServerboundStewardActionPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first string read becomes the target
        // name, matching encode.
        return new ServerboundStewardActionPacket(buffer.m_130277_(), buffer.m_130277_());
    }

    public static void handle(ServerboundStewardActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The body runs later as queued work, while setPacketHandled below is called right away
        // without waiting for it.
        context.enqueueWork(() -> {
            ServerPlayer admin = context.getSender();
            if (admin == null) {
                return;
            }
            // Every action is behind this check with argument 2; on failure the sender only gets
            // the no_permission message.
            if (!admin.m_20310_(2)) {
                admin.m_213846_(Component.m_237115_("message.formula_mc.race_control.no_permission"));
                return;
            }

            MinecraftServer server = admin.m_20194_();
            if (server == null) {
                return;
            }

            // The lookup ignores case, so a request for "alex" finds an online player named
            // "Alex".
            ServerPlayer target = findPlayer(server, packet.targetPlayerName);
            if (target == null) {
                admin.m_213846_(Component.m_237115_("message.formula_mc.stewards.no_driver"));
                return;
            }

            if (ACTION_DNF.equals(packet.actionKey)) {
                applyDnf(server, target);
                admin.m_213846_(Component.m_237110_("message.formula_mc.stewards.applied_dnf", target.m_36316_().getName()));
            } else if (ACTION_RETURN_POSITION.equals(packet.actionKey)) {
                // Whether the sent or the cleared message goes to the admin is decided inside
                // togglePersistentNotice from the new toggle state.
                togglePersistentNotice(admin, target, ACTION_RETURN_POSITION, "hud.formula_mc.stewards.return_position", "hud.formula_mc.stewards.return_position.subtitle", YELLOW, "message.formula_mc.stewards.sent_return_position", "message.formula_mc.stewards.cleared_return_position");
            } else if (ACTION_FIVE_SECOND_PENALTY.equals(packet.actionKey)) {
                applyFiveSecondPenalty(server, target);
                // Unlike the toggles, this is a one-shot notice with no on/off state kept.
                sendNotice(target, "hud.formula_mc.stewards.five_second_penalty", "hud.formula_mc.stewards.five_second_penalty.subtitle", ORANGE);
                admin.m_213846_(Component.m_237110_("message.formula_mc.stewards.sent_five_second_penalty", target.m_36316_().getName()));
            } else if (ACTION_BLUE_FLAG.equals(packet.actionKey)) {
                togglePersistentNotice(admin, target, ACTION_BLUE_FLAG, "hud.formula_mc.stewards.blue_flag", "hud.formula_mc.stewards.blue_flag.subtitle", BLUE, "message.formula_mc.stewards.sent_blue_flag", "message.formula_mc.stewards.cleared_blue_flag");
            }
        });
        context.setPacketHandled(true);
    }

    private static ServerPlayer findPlayer(MinecraftServer server, String username) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale. The first
        // player in list order whose name matches is returned.
        String normalized = username == null ? "" : username.toLowerCase(Locale.ROOT);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_36316_().getName().toLowerCase(Locale.ROOT).equals(normalized)) {
                return player;
            }
        }
        return null;
    }

    private static void applyDnf(MinecraftServer server, ServerPlayer target) {
        // With no car found, the result is still recorded, with zero times, zero laps and zero
        // penalty.
        FormulaCarEntity car = findDrivenCar(target);
        long lastElapsed = 0L;
        long bestTime = 0L;
        int lapsDone = 0;

        if (car != null) {
            // A running timer gives the elapsed ticks of the lap in progress; otherwise the last
            // finished lap's ticks are used.
            if (car.isLapTimerRunning()) {
                lastElapsed = car.getLapTimerCurrentElapsedTicks();
            } else {
                lastElapsed = car.getLapTimerLastElapsedTicks();
            }
            bestTime = car.getLapTimerBestElapsedTicks();
            lapsDone = car.getRaceCompletedLaps();
            // The timer, lap and penalty values are all read before this call, except the total
            // elapsed and penalty ticks read below, which are read after it.
            car.stopSessionForRedFlag();
        }

        // The driver is recorded under the DNF leaderboard status key, keyed by UUID and name.
        RaceSession.recordDriverResult(
                target.m_20148_(),
                target.m_36316_().getName(),
                lastElapsed,
                bestTime,
                lapsDone,
                "hud.formula_mc.leaderboard.dnf",
                car == null ? 0L : car.getRaceTotalElapsedTicks(),
                car == null ? 0L : car.getPenaltyTicks()
        );
        // Both toggle notices are switched off on the target's side even if neither was on,
        // followed by a red DNF notice with an empty subtitle.
        clearPersistentNotice(target, ACTION_RETURN_POSITION, "hud.formula_mc.stewards.return_position", YELLOW);
        clearPersistentNotice(target, ACTION_BLUE_FLAG, "hud.formula_mc.stewards.blue_flag", BLUE);
        sendNotice(target, "hud.formula_mc.stewards.dnf", "", RED);
        // The broadcast comes after recordDriverResult so the sent entries include the DNF.
        broadcastLeaderboard(server);
    }

    private static void applyFiveSecondPenalty(MinecraftServer server, ServerPlayer target) {
        FormulaCarEntity car = findDrivenCar(target);
        if (car != null) {
            car.addPenaltyTicks(FIVE_SECOND_PENALTY_TICKS);
        }
        // The session penalty is added by UUID and name whether or not a car was found.
        RaceSession.addDriverPenalty(target.m_20148_(), target.m_36316_().getName(), FIVE_SECOND_PENALTY_TICKS);
        broadcastLeaderboard(server);
    }

    private static FormulaCarEntity findDrivenCar(ServerPlayer target) {
        // The vehicle the player rides wins. Otherwise cars within a box grown by 12 around the
        // player are searched for ones whose m_6688_() is the target, and the first one in the
        // returned list is used.
        if (target.m_20202_() instanceof FormulaCarEntity car) {
            return car;
        }

        AABB box = target.m_20191_().m_82400_(12.0D);
        List<FormulaCarEntity> cars = target.m_284548_().m_6443_(FormulaCarEntity.class, box, candidate -> candidate.m_6688_() == target);
        return cars.isEmpty() ? null : cars.get(0);
    }

    private static void sendNotice(ServerPlayer target, String titleKey, String subtitleKey, int color) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new ClientboundStewardNoticePacket(titleKey, subtitleKey, color, NOTICE_TICKS));
    }

    private static void togglePersistentNotice(ServerPlayer admin, ServerPlayer target, String actionKey, String titleKey, String subtitleKey, int color, String enabledMessageKey, String disabledMessageKey) {
        // The set is created on the first toggle. add returns false when the key was already
        // present, and then it is removed. For example, the first blue-flag request turns it on,
        // and a second request turns it off.
        Set<String> actions = ACTIVE_PERSISTENT_ACTIONS.computeIfAbsent(target.m_20148_(), ignored -> ConcurrentHashMap.newKeySet());
        boolean enabled = actions.add(actionKey);
        if (!enabled) {
            actions.remove(actionKey);
        }

        // The notice always carries true as the extra flag, plus the new enabled state, so the
        // same packet type both shows and hides the toggle.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> target),
                new ClientboundStewardNoticePacket(titleKey, subtitleKey, color, NOTICE_TICKS, true, enabled)
        );
        admin.m_213846_(Component.m_237110_(enabled ? enabledMessageKey : disabledMessageKey, target.m_36316_().getName()));
    }

    /**
     * A notice with enabled false is always sent, even when the action was not on or the player
     * had no entry.
     */
    private static void clearPersistentNotice(ServerPlayer target, String actionKey, String titleKey, int color) {
        Set<String> actions = ACTIVE_PERSISTENT_ACTIONS.get(target.m_20148_());
        if (actions != null) {
            actions.remove(actionKey);
            if (actions.isEmpty()) {
                ACTIVE_PERSISTENT_ACTIONS.remove(target.m_20148_());
            }
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> target),
                new ClientboundStewardNoticePacket(titleKey, "", color, NOTICE_TICKS, true, false)
        );
    }

    private static void broadcastLeaderboard(MinecraftServer server) {
        // currentEntries is recomputed inside the loop, so each player gets a freshly built
        // packet.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new ClientboundLapLeaderboardPacket(
                            RaceSession.mode().key(),
                            ServerboundLapLeaderboardRequestPacket.currentEntries(server)
                    )
            );
        }
    }
}
