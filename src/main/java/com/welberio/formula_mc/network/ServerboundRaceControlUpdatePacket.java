/*
 * Applies a race-control form sent by a client to the shared RaceSession state and pushes the
 * result to all players. Senders who fail m_20310_(2) are rejected. Old mode, stage and flag are
 * captured before any setter runs, because the branches below compare old against new. A mode
 * change, a qualification stage change or a restart resets every FormulaCarEntity found in each
 * level, and a switch into red stops every car's session. Weather is then pushed to each level and
 * the new state is broadcast.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRaceControlUpdatePacket {
    private final String modeKey;
    private final int raceLaps;
    private final String qualificationStageKey;
    private final boolean restartQualificationStage;
    private final String weatherKey;
    private final String flagKey;

    public ServerboundRaceControlUpdatePacket(String modeKey, int raceLaps, String qualificationStageKey, boolean restartQualificationStage, String weatherKey, String flagKey) {
        this.modeKey = modeKey;
        // Clamped here so that both the sender and decode produce at least one lap: 0 or -3
        // becomes 1.
        this.raceLaps = Math.max(1, raceLaps);
        this.qualificationStageKey = qualificationStageKey;
        this.restartQualificationStage = restartQualificationStage;
        this.weatherKey = weatherKey;
        this.flagKey = flagKey;
    }

    /**
     * The write order must match the argument order in decode exactly: mode, laps, stage, restart
     * flag, weather, flag.
     */
    public static void encode(ServerboundRaceControlUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.modeKey);
        buffer.m_130130_(packet.raceLaps);
        buffer.m_130070_(packet.qualificationStageKey);
        buffer.writeBoolean(packet.restartQualificationStage);
        buffer.m_130070_(packet.weatherKey);
        buffer.m_130070_(packet.flagKey);
    }

    public static ServerboundRaceControlUpdatePacket decode(FriendlyByteBuf buffer) {
        return new ServerboundRaceControlUpdatePacket(
            buffer.m_130277_(),
            buffer.m_130242_(),
            buffer.m_130277_(),
            buffer.readBoolean(),
            buffer.m_130277_(),
            buffer.m_130277_()
        );
    }

    public static void handle(ServerboundRaceControlUpdatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (!player.m_20310_(2)) {
                player.m_213846_(Component.m_237115_("message.formula_mc.race_control.no_permission"));
                // The refused player still gets a ClientboundRaceControlPacket of their own, while
                // nothing in RaceSession changes.
                ClientboundRaceControlPacket.sendTo(player);
                return;
            }

            MinecraftServer server = player.m_20194_();
            long now = server.m_129783_().m_46467_();
            RaceSession.Mode oldMode = RaceSession.mode();
            RaceSession.Flag oldFlag = RaceSession.flag();
            RaceSession.Mode newMode = RaceSession.Mode.byKey(packet.modeKey);
            RaceSession.QualificationStage oldStage = RaceSession.qualificationStage();
            RaceSession.QualificationStage newStage = RaceSession.QualificationStage.byKey(packet.qualificationStageKey);
            RaceSession.Flag newFlag = RaceSession.Flag.byKey(packet.flagKey);
            // Laps, weather and flag are written even when the mode stays the same. setFlag runs
            // before the red-flag test below, which relies on the oldFlag captured earlier.
            RaceSession.setRaceLaps(packet.raceLaps);
            RaceSession.setWeather(RaceSession.Weather.byKey(packet.weatherKey));
            RaceSession.setFlag(newFlag, now);
            // A mode change resets all cars and broadcasts a race start. The stage is only set
            // when entering QUALIFICATION, so switching to race leaves the stored stage as it was.
            if (oldMode != newMode) {
                RaceSession.setMode(newMode);
                if (newMode == RaceSession.Mode.QUALIFICATION) {
                    RaceSession.setQualificationStage(newStage, now);
                }
                resetAllCars(server);
                ClientboundRaceStartPacket.broadcast(server);
            } else if (newMode == RaceSession.Mode.QUALIFICATION && (oldStage != newStage || packet.restartQualificationStage)) {
                RaceSession.setQualificationStage(newStage, now);
                resetAllCars(server);
            }
            // Sessions are stopped only on the transition into RED, so sending red again does not
            // stop them a second time.
            if (oldFlag != RaceSession.Flag.RED && newFlag == RaceSession.Flag.RED) {
                stopAllCarSessionsForRedFlag(server);
            }
            applyWeather(server);
            ClientboundRaceControlPacket.broadcast(server);
        });
        context.setPacketHandled(true);
    }

    private static void applyWeather(MinecraftServer server) {
        RaceSession.Weather weather = RaceSession.weather();
        for (ServerLevel level : server.m_129785_()) {
            // CLEAR passes 120000 as the first m_8606_ argument with both booleans false. THUNDER
            // passes 120000 second with both booleans true. Any other weather passes 120000 second
            // with only the first boolean true.
            if (weather == RaceSession.Weather.CLEAR) {
                level.m_8606_(120000, 0, false, false);
            } else if (weather == RaceSession.Weather.THUNDER) {
                level.m_8606_(0, 120000, true, true);
            } else {
                level.m_8606_(0, 120000, true, false);
            }
        }
    }

    private static void resetAllCars(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            // The box spans ±30,000,000 on both horizontal axes and m_141937_ to m_151558_
            // vertically, so the query is not tied to any player's position.
            for (FormulaCarEntity car : level.m_45976_(FormulaCarEntity.class, new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000))) {
                car.resetLapSessionState();
                car.clearRaceStartPenalty();
            }
        }
    }

    /**
     * Unlike resetAllCars, this calls stopSessionForRedFlag instead of resetLapSessionState; both
     * clear the race-start penalty.
     */
    private static void stopAllCarSessionsForRedFlag(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (FormulaCarEntity car : level.m_45976_(FormulaCarEntity.class, new AABB(-30_000_000, level.m_141937_(), -30_000_000, 30_000_000, level.m_151558_(), 30_000_000))) {
                car.stopSessionForRedFlag();
                car.clearRaceStartPenalty();
            }
        }
    }
}
