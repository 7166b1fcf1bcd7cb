/*
 * Keeps one track-map subscription per player UUID and pushes that player lists of formula cars
 * inside the map's bounds. subscribe checks that the player has the configured map and then sends
 * a snapshot at once. Every fourth end-phase server tick all subscribers are refreshed, and
 * subscriptions are dropped, with an empty list sent, when the player has left or no longer has
 * the map. During one refresh pass, cars are looked up once per dimension and reused across
 * subscribers. Everything is reset when the server stops.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.entity.ModEntityTypes;
import com.welberio.formula_mc.item.TrackMapItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrackMapTrackingManager {
    /**
     * The counter must reach 4 before a refresh, so snapshots go out on every fourth end-phase
     * tick that has subscribers.
     */
    private static final int UPDATE_INTERVAL_TICKS = 4;
    /**
     * Upper limit on cars in one snapshot; matches past this are left out.
     */
    private static final int MAX_CARS = 128;

    private static final Map<UUID, Subscription> SUBSCRIPTIONS = new HashMap<>();
    /**
     * Advances only on ticks that have subscriptions, so idle ticks do not count toward the
     * interval.
     */
    private static int updateTicker;

    private TrackMapTrackingManager() {
    }

    public static void subscribe(ServerPlayer player, String mapId) {
        Subscription previous = SUBSCRIPTIONS.get(player.m_20148_());
        // Subscribing again to the same map does nothing and sends no new snapshot; a different
        // map id replaces the old subscription.
        if (previous != null && previous.mapId().equals(mapId)) {
            return;
        }

        ItemStack mapStack = TrackMapItem.findConfiguredMap(player, mapId);
        TrackMapItem.MapBounds bounds = TrackMapItem.mapBounds(mapStack);
        // A missing map or one with no bounds drops any existing subscription and sends an empty
        // list.
        if (mapStack.m_41619_() || bounds == null) {
            SUBSCRIPTIONS.remove(player.m_20148_());
            ClientboundTrackMapCarsPacket.sendTo(player, mapId, List.of());
            return;
        }

        SUBSCRIPTIONS.put(player.m_20148_(), new Subscription(mapId, bounds));
        sendSnapshot(player, mapId, bounds, player.m_20194_());
    }

    public static void unsubscribe(UUID playerId, String mapId) {
        Subscription subscription = SUBSCRIPTIONS.get(playerId);
        if (subscription != null && subscription.mapId().equals(mapId)) {
            SUBSCRIPTIONS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SUBSCRIPTIONS.isEmpty()) {
            return;
        }

        updateTicker++;
        // For example, the counter returns at 1, 2 and 3, then at 4 resets to 0 and refreshes.
        if (updateTicker < UPDATE_INTERVAL_TICKS) {
            return;
        }
        updateTicker = 0;

        MinecraftServer server = event.getServer();
        // Shared by every subscriber in this pass, so each dimension's cars are collected at most
        // once per refresh.
        Map<ResourceKey<Level>, List<FormulaCarEntity>> carsByDimension = new HashMap<>();

        // An explicit iterator lets entries be removed safely while looping.
        Iterator<Map.Entry<UUID, Subscription>> iterator = SUBSCRIPTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Subscription> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            String mapId = entry.getValue().mapId();
            // Only the map's presence is checked here; the bounds stored at subscribe time are
            // reused rather than read again.
            ItemStack mapStack = TrackMapItem.findConfiguredMap(player, mapId);
            if (mapStack.m_41619_()) {
                iterator.remove();
                ClientboundTrackMapCarsPacket.sendTo(player, mapId, List.of());
                continue;
            }

            sendSnapshot(player, mapId, entry.getValue().bounds(), server, carsByDimension);
        }
    }

    private static void sendSnapshot(ServerPlayer player, String mapId, TrackMapItem.MapBounds bounds, MinecraftServer server) {
        sendSnapshot(player, mapId, bounds, server, new HashMap<>());
    }

    private static void sendSnapshot(ServerPlayer player, String mapId, TrackMapItem.MapBounds bounds, MinecraftServer server, Map<ResourceKey<Level>, List<FormulaCarEntity>> carsByDimension) {
        // The bounds' dimension id is used when it is set; a null or blank id falls back to the
        // player's current level.
        ResourceKey<Level> dimension = dimension(bounds.dimension(), player.m_284548_().m_46472_());
        ServerLevel level = server == null ? null : server.m_129880_(dimension);
        // A null server or an unknown dimension gives the subscriber an empty list.
        if (level == null) {
            ClientboundTrackMapCarsPacket.sendTo(player, mapId, List.of());
            return;
        }

        List<FormulaCarEntity> cars = carsByDimension.computeIfAbsent(dimension, key -> {
            List<FormulaCarEntity> loaded = new ArrayList<>();
            level.m_260813_(
                    ModEntityTypes.FORMULA_CAR.get(),
                    car -> !car.m_213877_(),
                    loaded
            );
            return loaded;
        });

        List<ClientboundTrackMapCarsPacket.CarSnapshot> snapshots = new ArrayList<>();
        for (FormulaCarEntity car : cars) {
            // Cars outside the map bounds are skipped and do not count toward MAX_CARS.
            if (!bounds.contains(car.m_20185_(), car.m_20189_())) {
                continue;
            }

            snapshots.add(new ClientboundTrackMapCarsPacket.CarSnapshot(
                    car.m_19879_(),
                    car.m_20185_(),
                    car.m_20189_(),
                    driverName(car),
                    car.getSkin().key()
            ));

            // The limit is checked after adding, so at most 128 snapshots are sent.
            if (snapshots.size() >= MAX_CARS) {
                break;
            }
        }

        ClientboundTrackMapCarsPacket.sendTo(player, mapId, snapshots);
    }

    private static ResourceKey<Level> dimension(String dimensionId, ResourceKey<Level> fallback) {
        ResourceLocation dimensionLocation = dimensionId == null || dimensionId.isBlank()
                ? null
                : ResourceLocation.m_135820_(dimensionId);
        // A null location, from a blank id or from the parse call, gives the fallback key.
        return dimensionLocation == null
                ? fallback
                : ResourceKey.m_135785_(Registries.f_256858_, dimensionLocation);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Resetting here means a later server start in the same process begins with no
        // subscriptions and a fresh counter.
        SUBSCRIPTIONS.clear();
        updateTicker = 0;
    }

    private static String driverName(FormulaCarEntity car) {
        Entity driver = car.m_146895_();
        // Without a Player as driver, the snapshot carries an empty name.
        return driver instanceof Player player ? player.m_36316_().getName() : "";
    }

    private record Subscription(String mapId, TrackMapItem.MapBounds bounds) {
    }
}
