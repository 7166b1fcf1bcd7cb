/*
 * Scans a player-chosen box of the world for the mod's track blocks, spreading the work across
 * server ticks, and writes a downscaled top-down bitmap of the track into the map item's tag.
 * start checks the box with ScanBounds, stores one ScanJob per player UUID in the shared JOBS map,
 * and marks the stack with a scanning flag and a random token. onServerTick then advances each job
 * through its chunks in index order, setting one bit per column that holds a track block. After
 * the last chunk, buildResult rasterizes and fills sectors on another thread, and a later tick
 * writes the result into the stack that still carries the token. Cancel, logout, login and server
 * stop drop jobs or clear leftover scanning flags.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.block.ModBlocks;
import com.mojang.datafixers.util.Either;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrackMapScanManager {
    /**
     * Blocks added below the lower corner's Y and above the higher corner's Y, then clamped to the
     * level's height range.
     */
    private static final int VERTICAL_PADDING = 8;
    /**
     * Limits checked in ScanBounds.create; exceeding any of them makes start refuse. Example: 1000
     * by 1000 columns with a Y span of 300 gives 300,000,000 blocks and is rejected.
     */
    private static final long MAX_SCAN_VOLUME = 250_000_000L;
    private static final long MAX_SOURCE_COLUMNS = 32_000_000L;
    private static final int MAX_SCAN_CHUNKS = 16384;
    /**
     * Longest side of the output raster in pixels. Larger footprints are scaled down, never up.
     */
    private static final int MAX_RASTER_SIDE = 768;
    /**
     * Counts jobs across all players, not per player.
     */
    private static final int MAX_CONCURRENT_SCANS = 4;
    /**
     * Each job stops its tick loop at whichever comes first: 6 chunks or about 0.5 ms of wall
     * time.
     */
    private static final int MAX_CHUNKS_PER_JOB_TICK = 6;
    private static final long JOB_TICK_BUDGET_NS = 500_000L;
    /**
     * One job per player UUID. It lives only in memory, so no job survives a server restart.
     */
    private static final Map<UUID, ScanJob> JOBS = new HashMap<>();

    /**
     * Returns false without touching the stack when the box is rejected or the server is at its
     * job cap. Otherwise it tags the stack and queues a job that onServerTick advances.
     */
    public static boolean start(ServerPlayer player, ItemStack stack, BlockPos first, BlockPos second) {
        ScanBounds bounds = ScanBounds.create(player.m_284548_(), first, second);

        if (bounds == null) {
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.too_large"), true);
            return false;
        }
        // A player who already has a job skips the cap check, because that job is replaced rather
        // than added.
        if (!JOBS.containsKey(player.m_20148_()) && JOBS.size() >= MAX_CONCURRENT_SCANS) {
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.busy"), true);
            return false;
        }

        // This must run before the new token is written. cancel clears the token on the stack
        // holding the old one, which may be this same stack, and doing it afterwards would erase
        // the new token.
        cancel(player);

        // The random token ties the job to this exact stack. If no stack in the inventory carries
        // it any more, tick ends the job silently.
        String token = UUID.randomUUID().toString();
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TrackMapItem.TAG_SCANNING, true);
        tag.m_128359_(TrackMapItem.TAG_SCAN_TOKEN, token);
        TrackMapItem.ensureMapId(tag);

        ScanJob job = new ScanJob(player.m_20148_(), player.m_284548_().m_46472_(), token, bounds);
        JOBS.put(player.m_20148_(), job);
        player.m_5661_(Component.m_237110_("message.formula_mc.track_map.scan_started", bounds.chunkCount()), true);
        return true;
    }

    /**
     * Does nothing when the player has no job. Otherwise it removes the job and clears the flag on
     * the stack found by the job's token.
     */
    public static void cancel(ServerPlayer player) {
        ScanJob job = JOBS.remove(player.m_20148_());
        if (job == null) {
            return;
        }

        ItemStack stack = TrackMapItem.findScanningMap(player, job.token);
        if (!stack.m_41619_()) {
            clearScanningFlag(stack);
            player.m_150109_().m_6596_();
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    /**
     * Clears scanning flags on every track map in the inventory. Logout cancels the player's job
     * and JOBS is memory only, so a flag found at login belongs to no running job.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        boolean changed = false;

        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            CompoundTag tag = stack.m_41783_();
            if (stack.m_150930_(ModItems.TRACK_MAP.get()) && tag != null && tag.m_128471_(TrackMapItem.TAG_SCANNING)) {
                clearScanningFlag(stack);
                changed = true;
            }
        }

        if (changed) {
            player.m_150109_().m_6596_();
        }
    }

    /**
     * Drops all jobs without touching item flags. Stacks left marked are cleared by
     * onPlayerLoggedIn on the player's next join.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        JOBS.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs jobs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) {
            return;
        }

        // Removing through the iterator lets finished jobs leave the map while it is being walked.
        Iterator<ScanJob> iterator = JOBS.values().iterator();
        while (iterator.hasNext()) {
            ScanJob job = iterator.next();
            if (job.tick(event.getServer())) {
                iterator.remove();
            }
        }
    }

    /**
     * Only the scanning state is cleared. Any earlier scan data stored on the stack is kept.
     */
    private static void clearScanningFlag(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(TrackMapItem.TAG_SCANNING, false);
        tag.m_128473_(TrackMapItem.TAG_SCAN_TOKEN);
    }

    /**
     * Maps each set bit of a column-major source (index = (x - sourceMinX) * sourceSpanZ + (z -
     * sourceMinZ)) onto a row-major raster covering only the render bounds. Several columns may
     * fall on one pixel.
     */
    private static Raster rasterize(BitSet source, int sourceMinX, int sourceMinZ, int sourceSpanZ,
                                    int renderMinX, int renderMinZ, int renderMaxX, int renderMaxZ) {
        int renderSpanX = Math.max(1, renderMaxX - renderMinX + 1);
        int renderSpanZ = Math.max(1, renderMaxZ - renderMinZ + 1);
        // The larger side decides the scale, capped at 1. Example: a render span of 1536 by 300
        // gives scale 0.5 and a 768 by 150 raster, and a column 1000 blocks past renderMinX lands
        // on pixel x 500.
        double scale = Math.min(1.0D, Math.min((double) MAX_RASTER_SIDE / renderSpanX, (double) MAX_RASTER_SIDE / renderSpanZ));
        // Ceil can round up past the exact scaled size, so the result is clamped to between 1 and
        // MAX_RASTER_SIDE.
        int rasterW = Math.max(1, Math.min(MAX_RASTER_SIDE, (int) Math.ceil(renderSpanX * scale)));
        int rasterH = Math.max(1, Math.min(MAX_RASTER_SIDE, (int) Math.ceil(renderSpanZ * scale)));
        BitSet raster = new BitSet(rasterW * rasterH);

        for (int bit = source.nextSetBit(0); bit >= 0; bit = source.nextSetBit(bit + 1)) {
            int worldX = sourceMinX + (bit / sourceSpanZ);
            int worldZ = sourceMinZ + (bit % sourceSpanZ);
            // The min guards against rounding at the far edge. Source bits always lie inside the
            // render bounds, because buildResult derives those bounds from the same columns.
            int pixelX = Math.min(rasterW - 1, (int) ((worldX - renderMinX) * scale));
            int pixelZ = Math.min(rasterH - 1, (int) ((worldZ - renderMinZ) * scale));
            // The raster is row-major by Z (z * width + x), unlike the column-major source.
            raster.set(pixelZ * rasterW + pixelX);
        }

        return new Raster(rasterW, rasterH, raster);
    }

    /**
     * Grows sector markers over the track by a breadth-first flood across 4-connected track
     * pixels. Each pixel takes the sector of whichever seed reaches it first. With no sector
     * markers at all, the inputs are returned unchanged, even if a finish line exists.
     */
    private static SectorRasters expandSectorMarkers(Raster track, Raster finish, Raster sector1,
                                                     Raster sector2, Raster sector3) {
        if (sector1.bits.isEmpty() && sector2.bits.isEmpty() && sector3.bits.isEmpty()) {
            return new SectorRasters(sector1, sector2, sector3);
        }

        int size = track.width * track.height;
        // An owner of 0 means unassigned. A pixel's owner is set before it is queued, so each
        // pixel is queued at most once and a queue the size of the raster cannot overflow.
        byte[] owner = new byte[size];
        int[] queue = new int[size];
        int tail = 0;

        // Seed order decides clashes. A pixel in several seed sets keeps the first one, so sector
        // 1 beats 2, 2 beats 3, and explicit markers beat finish-line seeds.
        tail = seedSector(track, sector1, owner, queue, tail, (byte) 1);
        tail = seedSector(track, sector2, owner, queue, tail, (byte) 2);
        tail = seedSector(track, sector3, owner, queue, tail, (byte) 3);
        tail = seedFinishBoundary(track, finish, owner, queue, tail);

        // head and tail share one array as a FIFO. Seeds expand one ring at a time, so each pixel
        // goes to the seed nearest by path length, with ties broken by queue order.
        int head = 0;
        while (head < tail) {
            int bit = queue[head++];
            int x = bit % track.width;
            int z = bit / track.width;
            byte sector = owner[bit];
            tail = floodTo(track, owner, queue, tail, x - 1, z, sector);
            tail = floodTo(track, owner, queue, tail, x + 1, z, sector);
            tail = floodTo(track, owner, queue, tail, x, z - 1, sector);
            tail = floodTo(track, owner, queue, tail, x, z + 1, sector);
        }

        BitSet expanded1 = new BitSet(size);
        BitSet expanded2 = new BitSet(size);
        BitSet expanded3 = new BitSet(size);
        // Only track pixels can hold a nonzero owner, because seeding and flooding both require a
        // track bit.
        for (int bit = track.bits.nextSetBit(0); bit >= 0; bit = track.bits.nextSetBit(bit + 1)) {
            if (owner[bit] == 1) expanded1.set(bit);
            if (owner[bit] == 2) expanded2.set(bit);
            if (owner[bit] == 3) expanded3.set(bit);
        }

        return new SectorRasters(
                new Raster(track.width, track.height, expanded1),
                new Raster(track.width, track.height, expanded2),
                new Raster(track.width, track.height, expanded3)
        );
    }

    /**
     * A sector bit that is not on a track pixel, or whose pixel is already owned, is ignored. The
     * length check keeps indices inside owner.
     */
    private static int seedSector(Raster track, Raster sector, byte[] owner, int[] queue, int tail, byte sectorIndex) {
        for (int bit = sector.bits.nextSetBit(0); bit >= 0; bit = sector.bits.nextSetBit(bit + 1)) {
            if (bit < owner.length && track.bits.get(bit) && owner[bit] == 0) {
                owner[bit] = sectorIndex;
                queue[tail++] = bit;
            }
        }
        return tail;
    }

    /**
     * Splits the track at the finish line. Track pixels one and two rows above each finish pixel
     * (smaller z) start as sector 3, and those below start as sector 1. Finish pixels are
     * themselves track pixels, so the flood later assigns them too. This relies on finish having
     * the same width as track.
     */
    private static int seedFinishBoundary(Raster track, Raster finish, byte[] owner, int[] queue, int tail) {
        for (int bit = finish.bits.nextSetBit(0); bit >= 0; bit = finish.bits.nextSetBit(bit + 1)) {
            int x = bit % finish.width;
            int z = bit / finish.width;
            // The rows next to the line are queued before the rows two away, so nearer pixels
            // claim first.
            tail = seedTrackPixel(track, owner, queue, tail, x, z - 1, (byte) 3);
            tail = seedTrackPixel(track, owner, queue, tail, x, z + 1, (byte) 1);
            tail = seedTrackPixel(track, owner, queue, tail, x, z - 2, (byte) 3);
            tail = seedTrackPixel(track, owner, queue, tail, x, z + 2, (byte) 1);
        }
        return tail;
    }

    /**
     * The bounds check on x stops x - 1 at column 0 from wrapping into the previous row's last
     * pixel.
     */
    private static int seedTrackPixel(Raster track, byte[] owner, int[] queue, int tail, int x, int z, byte sector) {
        if (x < 0 || z < 0 || x >= track.width || z >= track.height) {
            return tail;
        }
        int bit = z * track.width + x;
        if (track.bits.get(bit) && owner[bit] == 0) {
            owner[bit] = sector;
            queue[tail++] = bit;
        }
        return tail;
    }

    /**
     * Same checks as seedTrackPixel. Used while flooding, after all seeds are placed.
     */
    private static int floodTo(Raster track, byte[] owner, int[] queue, int tail, int x, int z, byte sector) {
        if (x < 0 || z < 0 || x >= track.width || z >= track.height) {
            return tail;
        }
        int bit = z * track.width + x;
        if (track.bits.get(bit) && owner[bit] == 0) {
            owner[bit] = sector;
            queue[tail++] = bit;
        }
        return tail;
    }

    /**
     * Holds one scan's state across ticks. All five column sets use the index (x - minX) * spanZ +
     * (z - minZ) over the whole scan box.
     */
    private static final class ScanJob {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final String token;
        private final ScanBounds bounds;
        private final BitSet columns;
        private final BitSet finishColumns;
        private final BitSet sector1Columns;
        private final BitSet sector2Columns;
        private final BitSet sector3Columns;
        /**
         * The block lookup is captured once, when the job is created.
         */
        private final TrackBlockLookup trackBlocks = TrackBlockLookup.current();
        /**
         * Index into the chunk order defined by ScanBounds.chunkX and chunkZ. It reaches
         * chunkCount when scanning is done.
         */
        private int nextChunk;
        /**
         * Counts matching columns, not individual blocks.
         */
        private int detectedBlocks;
        /**
         * Starts inverted so the first hit sets each bound. The bounds stay inverted when nothing
         * is found, a case buildResult handles separately.
         */
        private int renderMinX = Integer.MAX_VALUE;
        private int renderMinZ = Integer.MAX_VALUE;
        private int renderMaxX = Integer.MIN_VALUE;
        private int renderMaxZ = Integer.MIN_VALUE;
        private int lastProgressStep = -1;
        /**
         * At most one chunk load is outstanding. While it is unfinished, the job does no other
         * work.
         */
        private CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> pendingChunk;
        private CompletableFuture<ScanResult> finishFuture;

        private ScanJob(UUID playerId, ResourceKey<Level> dimension, String token, ScanBounds bounds) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.token = token;
            this.bounds = bounds;
            int columnCount = bounds.spanX() * bounds.spanZ();
            this.columns = new BitSet(columnCount);
            this.finishColumns = new BitSet(columnCount);
            this.sector1Columns = new BitSet(columnCount);
            this.sector2Columns = new BitSet(columnCount);
            this.sector3Columns = new BitSet(columnCount);
        }

        /**
         * Returns true when the job should be removed from JOBS. It has two phases: scanning
         * chunks within the per-tick budget, then waiting for finishFuture and applying its
         * result.
         */
        private boolean tick(MinecraftServer server) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            ServerLevel level = server.m_129880_(dimension);
            // Ends the job without a message when the player is offline, the dimension is missing,
            // or no stack carries the token.
            if (player == null || level == null || TrackMapItem.findScanningMap(player, token).m_41619_()) {
                return true;
            }

            // Once finishFuture exists, no more chunks are scanned. An exception thrown in
            // buildResult surfaces here as a CompletionException.
            if (finishFuture != null) {
                if (!finishFuture.isDone()) {
                    return false;
                }

                try {
                    applyResult(player, finishFuture.join());
                } catch (CompletionException e) {
                    fail(player);
                }
                return true;
            }

            long deadline = System.nanoTime() + JOB_TICK_BUDGET_NS;
            int processedThisTick = 0;
            while (nextChunk < bounds.chunkCount() && processedThisTick < MAX_CHUNKS_PER_JOB_TICK && System.nanoTime() < deadline) {
                ChunkAccess chunk;
                if (pendingChunk != null) {
                    if (!pendingChunk.isDone()) {
                        return false;
                    }

                    try {
                        Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> result = pendingChunk.join();
                        // The left side holds the chunk. A failure value gives null, which fails
                        // the whole scan.
                        chunk = result.left().orElse(null);
                    } catch (CompletionException e) {
                        fail(player);
                        return true;
                    }

                    pendingChunk = null;
                    if (chunk == null) {
                        fail(player);
                        return true;
                    }
                } else {
                    int chunkX = bounds.chunkX(nextChunk);
                    int chunkZ = bounds.chunkZ(nextChunk);
                    // When this lookup returns null, a future is stored instead. If that future is
                    // already done, continue lets the pendingChunk branch consume it in the same
                    // tick, still within the budget.
                    LevelChunk loaded = level.m_7726_().m_7131_(chunkX, chunkZ);
                    if (loaded == null) {
                        pendingChunk = level.m_7726_().m_8431_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
                        if (!pendingChunk.isDone()) {
                            return false;
                        }
                        continue;
                    }

                    chunk = loaded;
                }

                scanChunk(chunk);
                nextChunk++;
                processedThisTick++;
                // Progress is checked after every chunk, but reportProgress only sends a message
                // on new even steps.
                reportProgress(player);
            }

            // Runs in the same tick as the last chunk. buildResult then reads the job's fields on
            // another thread, and no further scanning writes to them after this point.
            if (nextChunk >= bounds.chunkCount()) {
                finishFuture = CompletableFuture.supplyAsync(this::buildResult);
            }
            return false;
        }

        /**
         * Intersects this chunk's block columns with the scan box. It first marks which sections
         * inside the Y range hold any relevant block, then walks each column from top to bottom,
         * skipping unmarked sections.
         */
        private void scanChunk(ChunkAccess chunk) {
            int chunkMinX = Math.max(bounds.minX(), chunk.m_7697_().m_45604_());
            int chunkMaxX = Math.min(bounds.maxX(), chunk.m_7697_().m_45608_());
            int chunkMinZ = Math.max(bounds.minZ(), chunk.m_7697_().m_45605_());
            int chunkMaxZ = Math.min(bounds.maxZ(), chunk.m_7697_().m_45609_());
            int minSectionY = SectionPos.m_123171_(bounds.minY());
            int maxSectionY = SectionPos.m_123171_(bounds.maxY());
            // Indexed by sectionY - minSectionY. Sections outside the chunk's stored range stay
            // false, so they are skipped as empty.
            boolean[] relevantSections = new boolean[maxSectionY - minSectionY + 1];

            for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                int sectionIndex = chunk.m_151566_(sectionY);
                if (sectionIndex >= 0 && sectionIndex < chunk.m_7103_().length) {
                    LevelChunkSection section = chunk.m_183278_(sectionIndex);
                    relevantSections[sectionY - minSectionY] = !section.m_188008_()
                            && section.m_63002_(state -> trackBlocks.isRelevant(state.m_60734_()));
                }
            }

            for (int x = chunkMinX; x <= chunkMaxX; x++) {
                int localX = x & 15;
                int relativeX = x - bounds.minX();

                for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
                    int localZ = z & 15;
                    boolean track = false;
                    boolean finish = false;
                    int sector = 0;

                    // Going downward, a later sector block overwrites sector, so the lowest sector
                    // block in a column wins. Example: sector 2 at y 70 over sector 1 at y 64
                    // records sector 1.
                    for (int y = bounds.maxY(); y >= bounds.minY(); y--) {
                        int sectionY = SectionPos.m_123171_(y);
                        if (!relevantSections[sectionY - minSectionY]) {
                            // Jump to the bottom of a section without track blocks.
                            y = Math.max(bounds.minY(), SectionPos.m_123223_(sectionY));
                            continue;
                        }

                        LevelChunkSection section = chunk.m_183278_(chunk.m_151566_(sectionY));
                        Block block = section.m_62982_(localX, y & 15, localZ).m_60734_();
                        if (trackBlocks.isTrack(block)) {
                            track = true;
                        }
                        if (trackBlocks.isFinish(block)) {
                            finish = true;
                            track = true;
                        }
                        int blockSector = trackBlocks.sector(block);
                        if (blockSector != 0) {
                            sector = blockSector;
                            track = true;
                        }
                    }

                    if (track) {
                        // Same column-major index used by rasterize's decoding.
                        int bit = relativeX * bounds.spanZ() + z - bounds.minZ();
                        columns.set(bit);
                        if (finish) finishColumns.set(bit);
                        if (sector == 1) sector1Columns.set(bit);
                        if (sector == 2) sector2Columns.set(bit);
                        if (sector == 3) sector3Columns.set(bit);
                        detectedBlocks++;
                        renderMinX = Math.min(renderMinX, x);
                        renderMinZ = Math.min(renderMinZ, z);
                        renderMaxX = Math.max(renderMaxX, x);
                        renderMaxZ = Math.max(renderMaxZ, z);
                    }
                }
            }
        }

        private void reportProgress(ServerPlayer player) {
            // Progress is in tenths. Example: with 50 chunks, nextChunk 11 gives step 2, reported
            // as 20. Step 3 is never shown, because only even steps are sent, each once.
            int progressStep = Math.min(10, nextChunk * 10 / Math.max(1, bounds.chunkCount()));
            if (progressStep <= 0 || progressStep == lastProgressStep) {
                return;
            }
            if (progressStep == 10 || progressStep % 2 == 0) {
                lastProgressStep = progressStep;
                player.m_5661_(Component.m_237110_("message.formula_mc.track_map.scan_progress", progressStep * 10), true);
            }
        }

        /**
         * Runs off the server thread. With no detections it returns a 1 by 1 raster, empty byte
         * arrays, and render bounds equal to the scan bounds.
         */
        private ScanResult buildResult() {
            if (detectedBlocks == 0) {
                return new ScanResult(
                        bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ(),
                        bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ(),
                        1, 1, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], 0
                );
            }

            // All five rasters share the same render bounds, so they have identical dimensions and
            // pixel indices. expandSectorMarkers depends on this.
            Raster raster = rasterize(columns, bounds.minX(), bounds.minZ(), bounds.spanZ(), renderMinX, renderMinZ, renderMaxX, renderMaxZ);
            Raster finish = rasterize(finishColumns, bounds.minX(), bounds.minZ(), bounds.spanZ(), renderMinX, renderMinZ, renderMaxX, renderMaxZ);
            Raster sector1 = rasterize(sector1Columns, bounds.minX(), bounds.minZ(), bounds.spanZ(), renderMinX, renderMinZ, renderMaxX, renderMaxZ);
            Raster sector2 = rasterize(sector2Columns, bounds.minX(), bounds.minZ(), bounds.spanZ(), renderMinX, renderMinZ, renderMaxX, renderMaxZ);
            Raster sector3 = rasterize(sector3Columns, bounds.minX(), bounds.minZ(), bounds.spanZ(), renderMinX, renderMinZ, renderMaxX, renderMaxZ);
            SectorRasters sectors = expandSectorMarkers(raster, finish, sector1, sector2, sector3);
            return new ScanResult(
                    bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ(),
                    renderMinX, renderMinZ, renderMaxX, renderMaxZ,
                    raster.width(), raster.height(), raster.bits().toByteArray(), finish.bits().toByteArray(),
                    sectors.sector1().bits().toByteArray(),
                    sectors.sector2().bits().toByteArray(),
                    sectors.sector3().bits().toByteArray(),
                    detectedBlocks
            );
        }

        /**
         * Looks the stack up again by token, because the inventory may have changed while the
         * result was built. If the stack is gone, nothing is written and no message is sent.
         */
        private void applyResult(ServerPlayer player, ScanResult result) {
            ItemStack stack = TrackMapItem.findScanningMap(player, token);
            if (stack.m_41619_()) {
                return;
            }

            CompoundTag tag = stack.m_41784_();
            tag.m_128379_(TrackMapItem.TAG_SCANNING, false);
            tag.m_128379_(TrackMapItem.TAG_HAS_SCAN, true);
            tag.m_128473_(TrackMapItem.TAG_SCAN_TOKEN);
            // The dimension is stored as its resource location string.
            tag.m_128359_(TrackMapItem.TAG_DIMENSION, dimension.m_135782_().toString());
            tag.m_128405_(TrackMapItem.TAG_MIN_X, result.minX());
            tag.m_128405_(TrackMapItem.TAG_MIN_Y, result.minY());
            tag.m_128405_(TrackMapItem.TAG_MIN_Z, result.minZ());
            tag.m_128405_(TrackMapItem.TAG_MAX_X, result.maxX());
            tag.m_128405_(TrackMapItem.TAG_MAX_Y, result.maxY());
            tag.m_128405_(TrackMapItem.TAG_MAX_Z, result.maxZ());
            tag.m_128405_(TrackMapItem.TAG_RENDER_MIN_X, result.renderMinX());
            tag.m_128405_(TrackMapItem.TAG_RENDER_MIN_Z, result.renderMinZ());
            tag.m_128405_(TrackMapItem.TAG_RENDER_MAX_X, result.renderMaxX());
            tag.m_128405_(TrackMapItem.TAG_RENDER_MAX_Z, result.renderMaxZ());
            tag.m_128405_(TrackMapItem.TAG_RASTER_W, result.rasterW());
            tag.m_128405_(TrackMapItem.TAG_RASTER_H, result.rasterH());
            tag.m_128382_(TrackMapItem.TAG_RASTER, result.rasterBytes());
            tag.m_128382_(TrackMapItem.TAG_FINISH_RASTER, result.finishRasterBytes());
            tag.m_128382_(TrackMapItem.TAG_SECTOR_1_RASTER, result.sector1RasterBytes());
            tag.m_128382_(TrackMapItem.TAG_SECTOR_2_RASTER, result.sector2RasterBytes());
            tag.m_128382_(TrackMapItem.TAG_SECTOR_3_RASTER, result.sector3RasterBytes());
            tag.m_128405_(TrackMapItem.TAG_BLOCK_COUNT, result.detectedBlocks());
            TrackMapItem.markAsLastMap(player, tag);
            player.m_150109_().m_6596_();
            player.m_5661_(Component.m_237110_("message.formula_mc.track_map.scanned", result.detectedBlocks()), true);
        }

        /**
         * Clears the flag if the stack still exists. The failure message is sent either way.
         */
        private void fail(ServerPlayer player) {
            ItemStack stack = TrackMapItem.findScanningMap(player, token);
            if (!stack.m_41619_()) {
                clearScanningFlag(stack);
                player.m_150109_().m_6596_();
            }
            player.m_5661_(Component.m_237115_("message.formula_mc.track_map.scan_failed"), true);
        }
    }

    /**
     * Bits are row-major: index = z * width + x.
     */
    private record Raster(int width, int height, BitSet bits) {
    }

    private record SectorRasters(Raster sector1, Raster sector2, Raster sector3) {
    }

    /**
     * Block instances are compared by identity in every check below.
     */
    private record TrackBlockLookup(Block track,
                                    Block pitLane,
                                    Block lapTimer,
                                    Block sector1,
                                    Block sector2,
                                    Block sector3,
                                    Block pitStop,
                                    Block pitStopLine,
                                    Block pitStopExit) {
        /**
         * Reads the registered blocks at call time.
         */
        private static TrackBlockLookup current() {
            return new TrackBlockLookup(
                    ModBlocks.TRACK_BLOCK.get(),
                    ModBlocks.PIT_LANE_BLOCK.get(),
                    ModBlocks.LAP_TIMER_BLOCK.get(),
                    ModBlocks.SECTOR_1_BLOCK.get(),
                    ModBlocks.SECTOR_2_BLOCK.get(),
                    ModBlocks.SECTOR_3_BLOCK.get(),
                    ModBlocks.PIT_STOP_BLOCK.get(),
                    ModBlocks.PIT_STOP_LINE_BLOCK.get(),
                    ModBlocks.PIT_STOP_EXIT_BLOCK.get()
            );
        }

        /**
         * Used by scanChunk's per-section filter to decide which sections need per-block reads.
         */
        private boolean isRelevant(Block block) {
            return isTrack(block) || block == pitLane;
        }

        private boolean isTrack(Block block) {
            return block == track
                    || block == pitLane
                    || block == lapTimer
                    || block == sector1
                    || block == sector2
                    || block == sector3
                    || block == pitStop
                    || block == pitStopLine
                    || block == pitStopExit;
        }

        /**
         * Only the lap timer counts as a finish block. isTrack also accepts it, so finish columns
         * are always track columns too.
         */
        private boolean isFinish(Block block) {
            return block == lapTimer;
        }

        /**
         * Returns 1 to 3, matching the owner codes used in expandSectorMarkers. 0 means not a
         * sector block.
         */
        private int sector(Block block) {
            if (block == sector1) return 1;
            if (block == sector2) return 2;
            if (block == sector3) return 3;
            return 0;
        }
    }

    /**
     * Corners are inclusive. chunkCount is the number of chunks touched by the X/Z footprint.
     */
    private record ScanBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                              int spanX, int spanZ, int minChunkX, int minChunkZ,
                              int chunkSpanX, int chunkSpanZ, int chunkCount) {
        /**
         * Returns null when the box exceeds any size limit, and start reports that case as too
         * large.
         */
        private static ScanBounds create(ServerLevel level, BlockPos first, BlockPos second) {
            int minX = Math.min(first.m_123341_(), second.m_123341_());
            int maxX = Math.max(first.m_123341_(), second.m_123341_());
            int minZ = Math.min(first.m_123343_(), second.m_123343_());
            int maxZ = Math.max(first.m_123343_(), second.m_123343_());
            // The Y range is padded by VERTICAL_PADDING, then clamped to the level's minimum and
            // to one below its upper limit.
            int minY = Math.max(level.m_141937_(), Math.min(first.m_123342_(), second.m_123342_()) - VERTICAL_PADDING);
            int maxY = Math.min(level.m_151558_() - 1, Math.max(first.m_123342_(), second.m_123342_()) + VERTICAL_PADDING);
            // Long arithmetic keeps extreme coordinates from overflowing int. Example: corners at
            // x -2,000,000,000 and 2,000,000,000 give a span near 4 billion, which is rejected
            // here instead of wrapping negative.
            long spanXLong = (long) maxX - minX + 1L;
            long spanZLong = (long) maxZ - minZ + 1L;
            long columns = spanXLong * spanZLong;
            long volume = columns * ((long) maxY - minY + 1L);

            if (spanXLong <= 0L || spanZLong <= 0L || columns > MAX_SOURCE_COLUMNS || columns > Integer.MAX_VALUE || volume > MAX_SCAN_VOLUME) {
                return null;
            }

            // The arithmetic shift floors for negative coordinates too. Example: x -1 falls in
            // chunk -1, and x 15 falls in chunk 0.
            int minChunkX = minX >> 4;
            int maxChunkX = maxX >> 4;
            int minChunkZ = minZ >> 4;
            int maxChunkZ = maxZ >> 4;
            int chunkSpanX = maxChunkX - minChunkX + 1;
            int chunkSpanZ = maxChunkZ - minChunkZ + 1;
            long chunkCount = (long) chunkSpanX * chunkSpanZ;
            if (chunkCount > MAX_SCAN_CHUNKS) {
                return null;
            }
            return new ScanBounds(minX, minY, minZ, maxX, maxY, maxZ, (int) spanXLong, (int) spanZLong,
                    minChunkX, minChunkZ, chunkSpanX, chunkSpanZ, (int) chunkCount);
        }

        /**
         * Chunk Z varies fastest. Example: with chunkSpanZ 3, index 4 maps to chunk (minChunkX +
         * 1, minChunkZ + 1).
         */
        private int chunkX(int index) {
            return minChunkX + index / chunkSpanZ;
        }

        private int chunkZ(int index) {
            return minChunkZ + index % chunkSpanZ;
        }
    }

    /**
     * Output of buildResult. The byte arrays are the BitSet encodings that applyResult stores in
     * the tag.
     */
    private record ScanResult(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                              int renderMinX, int renderMinZ, int renderMaxX, int renderMaxZ,
                              int rasterW, int rasterH, byte[] rasterBytes, byte[] finishRasterBytes,
                              byte[] sector1RasterBytes, byte[] sector2RasterBytes,
                              byte[] sector3RasterBytes, int detectedBlocks) {
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private TrackMapScanManager() {
    }
}
