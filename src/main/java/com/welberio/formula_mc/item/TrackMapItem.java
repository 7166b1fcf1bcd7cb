/*
 * Implements a track map item whose progress lives in its stack's tag. A first block click stores
 * a start point, and a second click passes both points to TrackMapScanManager.start. A stack
 * counts as configured once TAG_HAS_SCAN is set and TAG_RASTER exists. Opening a configured stack
 * sends its tag to the client in ClientboundOpenTrackMapPacket and saves its map id in the
 * player's persistent data. openTrackMapFromInventory uses that saved id to find the same map
 * again, or else any configured map.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.network.ClientboundOpenTrackMapPacket;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class TrackMapItem extends Item {
    /**
     * Keys on the stack's tag. They are package-private so other classes in this package can use
     * the same names.
     */
    static final String TAG_HAS_FIRST = "TrackMapHasFirst";
    static final String TAG_HAS_SCAN = "TrackMapHasScan";
    static final String TAG_SCANNING = "TrackMapScanning";
    static final String TAG_SCAN_TOKEN = "TrackMapScanToken";
    static final String TAG_MAP_ID = "TrackMapId";
    static final String TAG_DIMENSION = "TrackMapDimension";
    static final String TAG_FIRST = "TrackMapFirst";
    static final String TAG_SECOND = "TrackMapSecond";
    static final String TAG_MIN_X = "TrackMapMinX";
    static final String TAG_MIN_Y = "TrackMapMinY";
    static final String TAG_MIN_Z = "TrackMapMinZ";
    static final String TAG_MAX_X = "TrackMapMaxX";
    static final String TAG_MAX_Y = "TrackMapMaxY";
    static final String TAG_MAX_Z = "TrackMapMaxZ";
    static final String TAG_RENDER_MIN_X = "TrackMapRenderMinX";
    static final String TAG_RENDER_MIN_Z = "TrackMapRenderMinZ";
    static final String TAG_RENDER_MAX_X = "TrackMapRenderMaxX";
    static final String TAG_RENDER_MAX_Z = "TrackMapRenderMaxZ";
    static final String TAG_RASTER_W = "TrackMapRasterW";
    static final String TAG_RASTER_H = "TrackMapRasterH";
    static final String TAG_RASTER = "TrackMapRaster";
    static final String TAG_FINISH_RASTER = "TrackMapFinishRaster";
    static final String TAG_SECTOR_1_RASTER = "TrackMapSector1Raster";
    static final String TAG_SECTOR_2_RASTER = "TrackMapSector2Raster";
    static final String TAG_SECTOR_3_RASTER = "TrackMapSector3Raster";
    static final String TAG_BLOCK_COUNT = "TrackMapBlockCount";

    /**
     * Key in the player's persistent data that holds the id of the map opened most recently.
     */
    private static final String PLAYER_LAST_MAP_ID = "WelbeRioLastTrackMapId";

    public TrackMapItem(Properties props) {
        super(props);
    }

    /**
     * Returns PASS when there is no player. Returns m_19078_(true) when the level's f_46443_ flag
     * is set. The tag work below runs only for a ServerPlayer, and every remaining path ends in
     * CONSUME.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (context.m_43725_().f_46443_) {
            return InteractionResult.m_19078_(true);
        }

        ItemStack stack = context.m_43722_();
        // When m_36341_ is true, the click opens the map instead of recording a point.
        if (player.m_36341_() && player instanceof ServerPlayer serverPlayer) {
            openTrackMap(serverPlayer, stack);
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            handlePointClick(serverPlayer, stack, context.m_8083_());
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Use without a target block. Only the m_36341_ path for a ServerPlayer opens the map. Every
     * other use hands the stack back through m_19098_ untouched.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }
        if (player.m_36341_() && player instanceof ServerPlayer serverPlayer) {
            openTrackMap(serverPlayer, stack);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Configured and scanning stacks are turned away before any tag edit, so a click cannot
     * overwrite a finished scan or one in progress.
     */
    private static void handlePointClick(ServerPlayer player, ItemStack stack, BlockPos clickedPos) {
        CompoundTag tag = stack.m_41784_();
        if (hasCompletedScan(stack)) {
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.already_configured"), true);
            return;
        }

        if (tag.m_128471_(TAG_SCANNING)) {
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.scanning"), true);
            return;
        }

        if (!tag.m_128471_(TAG_HAS_FIRST)) {
            // On the first click, any scan TrackMapScanManager holds for this player is cancelled,
            // and the scanning flag and token are cleared. This drops leftover state before the
            // new first point is stored.
            TrackMapScanManager.cancel(player);
            tag.m_128379_(TAG_HAS_FIRST, true);
            tag.m_128379_(TAG_SCANNING, false);
            tag.m_128473_(TAG_SCAN_TOKEN);
            tag.m_128356_(TAG_FIRST, clickedPos.m_121878_());
            player.m_150109_().m_6596_();
            player.m_5661_(Component.m_237110_(
                "message.formula_mc.track_map.first_point",
                clickedPos.m_123341_(),
                clickedPos.m_123342_(),
                clickedPos.m_123343_()
            ), true);
            return;
        }

        // On the second click, the stored first point and the clicked block go to start. Only a
        // true result clears TAG_HAS_FIRST and records the second point. On false the first point
        // stays, so the next click retries as the second point.
        BlockPos first = BlockPos.m_122022_(tag.m_128454_(TAG_FIRST));
        if (TrackMapScanManager.start(player, stack, first, clickedPos)) {
            tag.m_128379_(TAG_HAS_FIRST, false);
            tag.m_128356_(TAG_SECOND, clickedPos.m_121878_());
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Returns whether the map was opened. For an unconfigured stack it shows the scanning message
     * if TAG_SCANNING is set, and the no-scan message otherwise. The null check is there because
     * such a stack may have no tag.
     */
    public static boolean openTrackMap(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (!hasCompletedScan(stack)) {
            String message = tag != null && tag.m_128471_(TAG_SCANNING)
                ? "message.formula_mc.track_map.scanning"
                : "message.formula_mc.track_map.no_scan";
            player.m_5661_(Component.m_237115_(message), true);
            return false;
        }

        // The tag is non-null here because hasCompletedScan passed. The id is ensured before
        // sending, so the packet carries the id that is saved on the player.
        String mapId = ensureMapId(tag);
        player.getPersistentData().m_128359_(PLAYER_LAST_MAP_ID, mapId);
        player.m_150109_().m_6596_();
        ClientboundOpenTrackMapPacket.sendTo(player, tag);
        return true;
    }

    /**
     * First tries the stack whose id matches the saved id. If that id is blank or no stack
     * matches, it tries any configured map. Example: the remembered map was dropped and another
     * configured map sits in slot 5. The fallback returns it, and openTrackMap then saves its id
     * as the new last map.
     */
    public static boolean openTrackMapFromInventory(ServerPlayer player) {
        String lastMapId = player.getPersistentData().m_128461_(PLAYER_LAST_MAP_ID);
        ItemStack stack = lastMapId.isBlank() ? ItemStack.f_41583_ : findConfiguredMap(player, lastMapId);
        if (stack.m_41619_()) {
            stack = findConfiguredMap(player, null);
        }
        if (stack.m_41619_()) {
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.not_found"), true);
            return false;
        }
        return openTrackMap(player, stack);
    }

    /**
     * A null mapId accepts any configured map. mainHand and offHand are checked first. The loop
     * skips those same objects by identity so they are not tested twice, and otherwise the lowest
     * slot wins.
     */
    public static ItemStack findConfiguredMap(ServerPlayer player, @Nullable String mapId) {
        ItemStack mainHand = player.m_21205_();
        if (matchesMap(mainHand, mapId)) {
            return mainHand;
        }

        ItemStack offHand = player.m_21206_();
        if (matchesMap(offHand, mapId)) {
            return offHand;
        }

        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            if (candidate != mainHand && candidate != offHand && matchesMap(candidate, mapId)) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Matches on TAG_SCAN_TOKEN and does not require a finished scan. scanToken must be non-null
     * because equals is called on it.
     */
    static ItemStack findScanningMap(ServerPlayer player, String scanToken) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack candidate = player.m_150109_().m_8020_(slot);
            CompoundTag tag = candidate.m_41783_();
            if (candidate.m_150930_(ModItems.TRACK_MAP.get()) && tag != null && scanToken.equals(tag.m_128461_(TAG_SCAN_TOKEN))) {
                return candidate;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns null when the stack is not configured or any max is below its min. For example, minX
     * 12 with maxX 8 yields null.
     */
    public static MapBounds mapBounds(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (!hasCompletedScan(stack)) {
            return null;
        }
        int minX = tag.m_128451_(TAG_MIN_X);
        int minY = tag.m_128451_(TAG_MIN_Y);
        int minZ = tag.m_128451_(TAG_MIN_Z);
        int maxX = tag.m_128451_(TAG_MAX_X);
        int maxY = tag.m_128451_(TAG_MAX_Y);
        int maxZ = tag.m_128451_(TAG_MAX_Z);
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            return null;
        }
        return new MapBounds(minX, minY, minZ, maxX, maxY, maxZ, tag.m_128461_(TAG_DIMENSION));
    }

    /**
     * A blank id, or one longer than 64 characters, is replaced by a random UUID string and
     * written back into the tag. Later calls on the same tag then return that id.
     */
    static String ensureMapId(CompoundTag tag) {
        String mapId = tag.m_128461_(TAG_MAP_ID);
        if (mapId.isBlank() || mapId.length() > 64) {
            mapId = UUID.randomUUID().toString();
            tag.m_128359_(TAG_MAP_ID, mapId);
        }
        return mapId;
    }

    static void markAsLastMap(ServerPlayer player, CompoundTag tag) {
        player.getPersistentData().m_128359_(PLAYER_LAST_MAP_ID, ensureMapId(tag));
    }

    /**
     * Only configured stacks match. A non-null mapId must equal the stored TAG_MAP_ID exactly.
     */
    private static boolean matchesMap(ItemStack stack, @Nullable String mapId) {
        if (!hasCompletedScan(stack)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        if (mapId == null) {
            return true;
        }
        return mapId.equals(tag.m_128461_(TAG_MAP_ID));
    }

    /**
     * A true result also guarantees callers a non-null tag, which several of them rely on without
     * checking.
     */
    private static boolean hasCompletedScan(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return stack.m_150930_(ModItems.TRACK_MAP.get())
            && tag != null
            && tag.m_128471_(TAG_HAS_SCAN)
            && tag.m_128441_(TAG_RASTER);
    }

    /**
     * Shows the first state that applies, in this order: configured (with TAG_BLOCK_COUNT),
     * scanning, first point chosen, empty.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (hasCompletedScan(stack)) {
            tooltip.add(Component.m_237110_(
                "tooltip.formula_mc.track_map.scanned",
                tag.m_128451_(TAG_BLOCK_COUNT)
            ).m_130940_(ChatFormatting.GRAY));
        } else if (tag != null && tag.m_128471_(TAG_SCANNING)) {
            tooltip.add(Component.m_237115_("tooltip.formula_mc.track_map.scanning").m_130940_(ChatFormatting.YELLOW));
        } else if (tag != null && tag.m_128471_(TAG_HAS_FIRST)) {
            tooltip.add(Component.m_237115_("tooltip.formula_mc.track_map.first_selected").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.formula_mc.track_map.empty").m_130940_(ChatFormatting.GRAY));
        }
    }

    public record MapBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, String dimension) {
        /**
         * Tests only x and z. The +1.0 covers the full width of the max block: with minX 10 and
         * maxX 20, x from 10.0 through 21.0 passes and 21.5 fails.
         */
        public boolean contains(double x, double z) {
            return x >= minX && x <= maxX + 1.0 && z >= minZ && z <= maxZ + 1.0;
        }
    }
}
