/*
 * Creates the mod's one Forge SimpleChannel and binds each packet class to a numeric
 * discriminator, an encoder, a decoder and a handler. ModNetwork.register() has to run during
 * setup before any of these packets is sent or received. The ids come from a counter that goes up
 * by one per registration, so each packet's id is its position in register(). Client and server
 * agree on those ids only when both run the same registration order under the same protocol
 * string. Most registrations also fix a NetworkDirection; two do not.
 */
package com.welberio.formula_mc.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {

    /**
     * Handshake token that both sides compare by exact string equality. It should change whenever
     * a packet's field layout or the registration order below changes; otherwise a peer with the
     * old layout would decode bytes into the wrong packet or the wrong values.
     */
    private static final String PROTOCOL_VERSION = "29";

    /**
     * Channel named formula_mc:main. The supplier advertises PROTOCOL_VERSION. The first predicate
     * runs on the client against the server's version, and the second runs on the server against
     * the client's. Each accepts only an exact match, so a peer with any other value, including
     * one where the channel is absent, is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("formula_mc", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private ModNetwork() {}

    /**
     * Registers 24 packet types with ids 0 through 23, in the order written here.
     */
    public static void register() {
        // Post-increment gives 0 to the first registration, 1 to the next, and so on. Inserting an
        // entry mid-list renumbers every later packet: a new entry placed before
        // ServerboundCarInputPacket would move that packet from 1 to 2.
        int id = 0;
        // Id 0, declared PLAY_TO_SERVER only.
        CHANNEL.registerMessage(
                id++,
                ServerboundFormationLapPacket.class,
                ServerboundFormationLapPacket::encode,
                ServerboundFormationLapPacket::decode,
                ServerboundFormationLapPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // Id 1, registered without a NetworkDirection, so the channel does not tie it to one side.
        // Its handler still acts only when a sending player exists.
        CHANNEL.registerMessage(
                id++,
                ServerboundCarInputPacket.class,
                ServerboundCarInputPacket::encode,
                ServerboundCarInputPacket::decode,
                ServerboundCarInputPacket::handle
        );
        // Id 2, also registered without a direction.
        CHANNEL.registerMessage(
                id++,
                ServerboundRemoveWheelPacket.class,
                ServerboundRemoveWheelPacket::encode,
                ServerboundRemoveWheelPacket::decode,
                ServerboundRemoveWheelPacket::handle
        );
        // Id 3. From this registration to the last, each one names its direction explicitly.
        CHANNEL.registerMessage(
                id++,
                ClientboundLapTimerPacket.class,
                ClientboundLapTimerPacket::encode,
                ClientboundLapTimerPacket::decode,
                ClientboundLapTimerPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundLapLeaderboardRequestPacket.class,
                ServerboundLapLeaderboardRequestPacket::encode,
                ServerboundLapLeaderboardRequestPacket::decode,
                ServerboundLapLeaderboardRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundLapLeaderboardPacket.class,
                ClientboundLapLeaderboardPacket::encode,
                ClientboundLapLeaderboardPacket::decode,
                ClientboundLapLeaderboardPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundOpenPitStopPacket.class,
                ClientboundOpenPitStopPacket::encode,
                ClientboundOpenPitStopPacket::decode,
                ClientboundOpenPitStopPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundPitStopTirePacket.class,
                ServerboundPitStopTirePacket::encode,
                ServerboundPitStopTirePacket::decode,
                ServerboundPitStopTirePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundRaceControlUpdatePacket.class,
                ServerboundRaceControlUpdatePacket::encode,
                ServerboundRaceControlUpdatePacket::decode,
                ServerboundRaceControlUpdatePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // Id 9. ServerboundFormationLapPacket's handler sends this to the sender alone on refusal,
        // and broadcasts it after a change.
        CHANNEL.registerMessage(
                id++,
                ClientboundRaceControlPacket.class,
                ClientboundRaceControlPacket::encode,
                ClientboundRaceControlPacket::decode,
                ClientboundRaceControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundOpenRaceControlPacket.class,
                ClientboundOpenRaceControlPacket::encode,
                ClientboundOpenRaceControlPacket::decode,
                ClientboundOpenRaceControlPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundRaceStartPacket.class,
                ServerboundRaceStartPacket::encode,
                ServerboundRaceStartPacket::decode,
                ServerboundRaceStartPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundRaceStartPacket.class,
                ClientboundRaceStartPacket::encode,
                ClientboundRaceStartPacket::decode,
                ClientboundRaceStartPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundFalseStartPacket.class,
                ClientboundFalseStartPacket::encode,
                ClientboundFalseStartPacket::decode,
                ClientboundFalseStartPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        // Id 14. Its handler applies a setup only after ServerboundCarSetupPacket.canEdit passes.
        CHANNEL.registerMessage(
                id++,
                ServerboundCarSetupPacket.class,
                ServerboundCarSetupPacket::encode,
                ServerboundCarSetupPacket::decode,
                ServerboundCarSetupPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundStewardActionPacket.class,
                ServerboundStewardActionPacket::encode,
                ServerboundStewardActionPacket::decode,
                ServerboundStewardActionPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundStewardNoticePacket.class,
                ClientboundStewardNoticePacket::encode,
                ClientboundStewardNoticePacket::decode,
                ClientboundStewardNoticePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundDriverRosterPacket.class,
                ClientboundDriverRosterPacket::encode,
                ClientboundDriverRosterPacket::decode,
                ClientboundDriverRosterPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        // Id 18. Its handler broadcasts ClientboundDriverRosterPacket (id 17) after each change it
        // makes, so the two are used together.
        CHANNEL.registerMessage(
                id++,
                ServerboundDriverTeamPacket.class,
                ServerboundDriverTeamPacket::encode,
                ServerboundDriverTeamPacket::decode,
                ServerboundDriverTeamPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        // Ids 19 and 20 are two distinct classes with the OpenTrackMap name, one for each
        // direction, and each needs its own id.
        CHANNEL.registerMessage(
                id++,
                ClientboundOpenTrackMapPacket.class,
                ClientboundOpenTrackMapPacket::encode,
                ClientboundOpenTrackMapPacket::decode,
                ClientboundOpenTrackMapPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundOpenTrackMapPacket.class,
                ServerboundOpenTrackMapPacket::encode,
                ServerboundOpenTrackMapPacket::decode,
                ServerboundOpenTrackMapPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ServerboundTrackMapCarsRequestPacket.class,
                ServerboundTrackMapCarsRequestPacket::encode,
                ServerboundTrackMapCarsRequestPacket::decode,
                ServerboundTrackMapCarsRequestPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
        CHANNEL.registerMessage(
                id++,
                ClientboundTrackMapCarsPacket.class,
                ClientboundTrackMapCarsPacket::encode,
                ClientboundTrackMapCarsPacket::decode,
                ClientboundTrackMapCarsPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        // Id 23, the last one. A packet appended after this entry takes id 24 and leaves every
        // existing id unchanged; inserting it anywhere earlier would not.
        CHANNEL.registerMessage(
                id++,
                ClientboundOpenCarSetupPacket.class,
                ClientboundOpenCarSetupPacket::encode,
                ClientboundOpenCarSetupPacket::decode,
                ClientboundOpenCarSetupPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }
}
