/*
 * Takes the race session's mode, lap count, qualification stage with its start time and remaining
 * ticks, weather, flag and formation-lap flag, and delivers them to one player. sendTo reads these
 * from RaceSession using the player's level game time. The client stores them in
 * ClientRaceControlState and then opens AdminRaceControlScreen. formationLap comes last in the
 * constructor, in encode and in decode, unlike its place among the fields, so all three must
 * change together.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.AdminRaceControlScreen;
import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.race.RaceSession;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Opens the race control panel on the client with a snapshot of the current
 * session; a {@link ClientboundDriverRosterPacket} is sent just before it.
 */
public class ClientboundOpenRaceControlPacket {
    private final boolean formationLap;
    private final String modeKey;
    private final int raceLaps;
    private final String qualificationStageKey;
    private final long qualificationStageStartGameTime;
    private final long qualificationStageRemainingTicks;
    private final String weatherKey;
    private final String flagKey;

    public ClientboundOpenRaceControlPacket(String modeKey, int raceLaps, String qualificationStageKey,
            long qualificationStageStartGameTime, long qualificationStageRemainingTicks, String weatherKey,
            String flagKey, boolean formationLap) {
        this.formationLap = formationLap;
        this.modeKey = modeKey;
        // At least one lap is kept, so 0 or -3 becomes 1.
        this.raceLaps = Math.max(1, raceLaps);
        this.qualificationStageKey = qualificationStageKey;
        this.qualificationStageStartGameTime = qualificationStageStartGameTime;
        // Negative remaining time becomes 0; the stage start time is not clamped.
        this.qualificationStageRemainingTicks = Math.max(0L, qualificationStageRemainingTicks);
        this.weatherKey = weatherKey;
        this.flagKey = flagKey;
    }

    public static void sendTo(ServerPlayer player) {
        // The game time is read once and passed to both qualification queries, so the start and
        // the remaining ticks refer to the same moment.
        long now = player.m_9236_().m_46467_();
        // The roster handler only refreshes a race control screen that is already open; sending
        // the roster first on the same channel lets its state be stored before the screen below is
        // created.
        ClientboundDriverRosterPacket.sendTo(player);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundOpenRaceControlPacket(
                        RaceSession.mode().key(),
                        RaceSession.raceLaps(),
                        RaceSession.qualificationStage().key(),
                        RaceSession.qualificationStageStartGameTime(now),
                        RaceSession.qualificationStageRemainingTicks(now),
                        RaceSession.weather().key(),
                        RaceSession.flag().key(),
                        RaceSession.isFormationLap()));
    }

    public static void encode(ClientboundOpenRaceControlPacket packet, FriendlyByteBuf buffer) {
        // Strings and numbers are written in constructor order, with the boolean last; decode
        // reads them in the same sequence.
        buffer.m_130070_(packet.modeKey);
        buffer.m_130130_(packet.raceLaps);
        buffer.m_130070_(packet.qualificationStageKey);
        buffer.writeLong(packet.qualificationStageStartGameTime);
        buffer.writeLong(packet.qualificationStageRemainingTicks);
        buffer.m_130070_(packet.weatherKey);
        buffer.m_130070_(packet.flagKey);
        buffer.writeBoolean(packet.formationLap);
    }

    public static ClientboundOpenRaceControlPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, matching encode's write order, with the
        // formation-lap boolean read last.
        return new ClientboundOpenRaceControlPacket(
                buffer.m_130277_(),
                buffer.m_130242_(),
                buffer.m_130277_(),
                buffer.readLong(),
                buffer.readLong(),
                buffer.m_130277_(),
                buffer.m_130277_(),
                buffer.readBoolean());
    }

    public static void handle(ClientboundOpenRaceControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundOpenRaceControlPacket packet) {
            // The state is updated first, so the screen created on the next line can read these
            // values.
            ClientRaceControlState.update(packet.modeKey, packet.raceLaps, packet.qualificationStageKey,
                    packet.qualificationStageStartGameTime, packet.qualificationStageRemainingTicks,
                    packet.weatherKey, packet.flagKey, packet.formationLap);
            // Opens a new control screen every time, even if one is already showing.
            Minecraft.m_91087_().m_91152_(new AdminRaceControlScreen());
        }
    }
}
