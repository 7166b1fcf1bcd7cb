/*
 * Snapshots the race-control state held by RaceSession and delivers it to one player or to every
 * player; on the client it goes to ClientRaceControlState in a single update. current builds the
 * packet for a given game time, while sendTo and broadcast choose the recipients and whose level
 * time to use. encode and decode carry the eight fields in one fixed order, and handle defers the
 * client update onto the main thread.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundRaceControlPacket {
    private final String modeKey;
    private final int raceLaps;
    private final String qualificationStageKey;
    /**
     * Both qualification timing values are computed by RaceSession from the game time given to
     * current, so they reflect the moment the packet was built.
     */
    private final long qualificationStageStartGameTime;
    private final long qualificationStageRemainingTicks;
    private final String weatherKey;
    private final String flagKey;
    private final boolean formationLap;

    public ClientboundRaceControlPacket(
            String modeKey,
            int raceLaps,
            String qualificationStageKey,
            long qualificationStageStartGameTime,
            long qualificationStageRemainingTicks,
            String weatherKey,
            String flagKey,
            boolean formationLap
    ) {
        this.formationLap = formationLap;
        this.modeKey = modeKey;
        // Laps are floored at 1 (0 or -2 become 1) and remaining ticks at 0; the same clamping
        // runs again on the client after decode.
        this.raceLaps = Math.max(1, raceLaps);
        this.qualificationStageKey = qualificationStageKey;
        this.qualificationStageStartGameTime = qualificationStageStartGameTime;
        this.qualificationStageRemainingTicks = Math.max(0L, qualificationStageRemainingTicks);
        this.weatherKey = weatherKey;
        this.flagKey = flagKey;
    }

    public static ClientboundRaceControlPacket current(long gameTime) {
        return new ClientboundRaceControlPacket(
                RaceSession.mode().key(),
                RaceSession.raceLaps(),
                RaceSession.qualificationStage().key(),
                RaceSession.qualificationStageStartGameTime(gameTime),
                RaceSession.qualificationStageRemainingTicks(gameTime),
                RaceSession.weather().key(),
                RaceSession.flag().key(),
                RaceSession.isFormationLap()
        );
    }

    /**
     * Uses the game time of the player's own level, so qualification timing is computed against
     * that level's clock.
     */
    public static void sendTo(ServerPlayer player) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                current(player.m_9236_().m_46467_())
        );
    }

    /**
     * Builds one packet from the game time of the level returned by m_129783_ and sends it to
     * every player, so all clients receive identical values.
     */
    public static void broadcast(MinecraftServer server) {
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), current(server.m_129783_().m_46467_()));
    }

    /**
     * Order and write calls must mirror decode exactly: mode, laps, stage key, start time,
     * remaining ticks, weather, flag, then the formation-lap flag.
     */
    public static void encode(ClientboundRaceControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.modeKey);
        buffer.m_130130_(packet.raceLaps);
        buffer.m_130070_(packet.qualificationStageKey);
        buffer.writeLong(packet.qualificationStageStartGameTime);
        buffer.writeLong(packet.qualificationStageRemainingTicks);
        buffer.m_130070_(packet.weatherKey);
        buffer.m_130070_(packet.flagKey);
        buffer.writeBoolean(packet.formationLap);
    }

    public static ClientboundRaceControlPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundRaceControlPacket(
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130277_(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readBoolean()
        );
    }

    /**
     * The client-side update is queued onto the main thread and runs only on the client, and the
     * packet is marked handled as soon as it is queued.
     */
    public static void handle(ClientboundRaceControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.handle(packet)
        ));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundRaceControlPacket packet) {
            // Passes all eight values to ClientRaceControlState in one call, in the same order the
            // constructor takes them.
            ClientRaceControlState.update(
                    packet.modeKey,
                    packet.raceLaps,
                    packet.qualificationStageKey,
                    packet.qualificationStageStartGameTime,
                    packet.qualificationStageRemainingTicks,
                    packet.weatherKey,
                    packet.flagKey,
                    packet.formationLap
            );
        }
    }
}
