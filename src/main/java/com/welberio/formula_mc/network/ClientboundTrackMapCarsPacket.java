/*
 * Sends the positions of cars on a track map to one player. On the client the list reaches the
 * current screen only when that screen is a TrackMapScreen; otherwise it is dropped. Each car
 * travels as a CarSnapshot holding an entity id, its horizontal position, a driver name and a skin
 * key. encode caps the list at MAX_CARS, and decode rejects any count outside 0 to MAX_CARS, so
 * the two sides share one limit.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.TrackMapScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundTrackMapCarsPacket {
    /**
     * Shared cap: encode truncates the list to this many cars, and decode throws if it reads a
     * larger count.
     */
    private static final int MAX_CARS = 128;
    private static final int MAX_MAP_ID_LENGTH = 64;
    private static final int MAX_DRIVER_NAME_LENGTH = 64;
    private static final int MAX_SKIN_KEY_LENGTH = 32;

    private final String mapId;
    private final List<CarSnapshot> cars;

    public ClientboundTrackMapCarsPacket(String mapId, List<CarSnapshot> cars) {
        this.mapId = mapId == null ? "" : mapId;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
        // change the packet; a null list becomes an empty one.
        this.cars = cars == null ? List.of() : List.copyOf(cars);
    }

    public static void sendTo(ServerPlayer player, String mapId, List<CarSnapshot> cars) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ClientboundTrackMapCarsPacket(mapId, cars)
        );
    }

    public static void encode(ClientboundTrackMapCarsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.mapId, MAX_MAP_ID_LENGTH);
        // Cars past MAX_CARS are left out without notice: with 200 cars, the count written is 128
        // and only the first 128 cars are sent.
        int count = Math.min(packet.cars.size(), MAX_CARS);
        buffer.m_130130_(count);
        for (int i = 0; i < count; i++) {
            CarSnapshot car = packet.cars.get(i);
            buffer.m_130130_(car.entityId());
            // Coordinates narrow from double to float on the wire, losing precision far from the
            // origin; only x and z are sent, with no height.
            buffer.writeFloat((float) car.x());
            buffer.writeFloat((float) car.z());
            buffer.m_130072_(car.driverName(), MAX_DRIVER_NAME_LENGTH);
            buffer.m_130072_(car.skinKey(), MAX_SKIN_KEY_LENGTH);
        }
    }

    public static ClientboundTrackMapCarsPacket decode(FriendlyByteBuf buffer) {
        String mapId = buffer.m_130136_(MAX_MAP_ID_LENGTH);
        int count = buffer.m_130242_();
        // Rejects a negative or oversized count before the list below is allocated; the exception
        // propagates out of decode.
        if (count < 0 || count > MAX_CARS) {
            throw new IllegalArgumentException("Invalid track-map car count: " + count);
        }

        List<CarSnapshot> cars = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            cars.add(new CarSnapshot(
                    buffer.m_130242_(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.m_130136_(MAX_DRIVER_NAME_LENGTH),
                    buffer.m_130136_(MAX_SKIN_KEY_LENGTH)
            ));
        }
        return new ClientboundTrackMapCarsPacket(mapId, cars);
    }

    public static void handle(ClientboundTrackMapCarsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.handle(packet)
        ));
        context.setPacketHandled(true);
    }

    /**
     * x and z are doubles here, but after decode they hold only float precision.
     */
    public record CarSnapshot(int entityId, double x, double z, String driverName, String skinKey) {
    }

    private static final class ClientOnly {
        private static void handle(ClientboundTrackMapCarsPacket packet) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The update goes only to a TrackMapScreen held in f_91080_, and the map id is passed
            // along with the cars.
            if (minecraft.f_91080_ instanceof TrackMapScreen screen) {
                screen.updateServerCars(packet.mapId, packet.cars);
            }
        }
    }
}
