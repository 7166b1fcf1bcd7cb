/*
 * Draws a track raster, received as packed bit arrays, letterboxed into a map panel, with live car
 * markers on top. m_7856_ builds the texture once, adding a distance-based halo around the track
 * line, and sends a subscribe request. m_7861_ sends the matching unsubscribe and releases the
 * texture. Each updateServerCars call replaces the car set and eases every car from its currently
 * drawn position to the new one over POSITION_UPDATE_TICKS ticks, counted by m_86600_. Rendering
 * places markers first, then fits labels around them so they avoid overlaps, and shows a tooltip
 * for the car under the pointer.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ClientboundTrackMapCarsPacket;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundTrackMapCarsRequestPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Full-screen track map showing the track raster and live car positions. */
public class TrackMapScreen extends Screen {
    /**
     * Clamping both sides keeps the texture, distance array and BFS queue to at most 768 × 768
     * cells.
     */
    private static final int MAX_RASTER_SIDE = 768;
    /**
     * A snapshot's target is reached this many ticks after it arrives. Progress is clamped at 1,
     * so the car then holds still until the next snapshot.
     */
    private static final int POSITION_UPDATE_TICKS = 4;

    /**
     * These radii are nested, and later checks overwrite earlier ones. A cell at distance 2 passes
     * the glow and edge tests but not the surface test, so it ends up TRACK_EDGE.
     */
    private static final int TRACK_GLOW_RADIUS = 5;
    private static final int TRACK_EDGE_RADIUS = 3;
    private static final int TRACK_SURFACE_RADIUS = 1;

    private static final int BACKGROUND = 0xFF111315;
    private static final int MAP_BACKGROUND = 0xFF191B1D;
    private static final int MAP_BORDER = 0xFF3A3D40;
    private static final int HUD_TEXT = 0xFFE8EAEC;
    private static final int TRACK_GLOW = 0x60484C50;
    private static final int TRACK_EDGE = 0xFF555A5F;
    private static final int TRACK_SURFACE = 0xFF292C2F;
    private static final int TRACK_LINE_NEUTRAL = 0xFF363A3E;
    private static final int TRACK_BLUE = 0xFF2D86FF;
    private static final int TRACK_RED = 0xFFFF354B;
    private static final int TRACK_YELLOW = 0xFFFFC12B;
    private static final int FINISH = 0xFFFFFFFF;
    private static final int LABEL_SHADOW = 0xD6111315;

    /**
     * Compared with each snapshot's map id. A null id becomes "", so the equals call cannot fail.
     */
    private final String mapId;
    private final int renderMinX;
    private final int renderMinZ;
    private final int renderMaxX;
    private final int renderMaxZ;
    private final int rasterW;
    private final int rasterH;
    /**
     * Row-major bits, with index = y * rasterW + x. The sector and finish sets use the same
     * layout.
     */
    private final BitSet rasterBits;
    private final BitSet finishRasterBits;
    private final BitSet sector1RasterBits;
    private final BitSet sector2RasterBits;
    private final BitSet sector3RasterBits;

    private final Map<Integer, TrackedCar> cars = new HashMap<>();
    /**
     * The time base for interpolation. It advances once per m_86600_ call.
     */
    private int clientTicks;
    /**
     * Keeps repeated m_7856_ calls to a single subscribe request and makes m_7861_ unsubscribe
     * only after a subscribe was sent.
     */
    private boolean subscribed;
    private DynamicTexture trackTexture;
    private ResourceLocation trackTextureLocation;

    public TrackMapScreen(String mapId, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                          int renderMinX, int renderMinZ, int renderMaxX, int renderMaxZ,
                          int rasterW, int rasterH, int detectedTrackBlocks, byte[] rasterBytes,
                          byte[] finishRasterBytes, byte[] sector1RasterBytes, byte[] sector2RasterBytes,
                          byte[] sector3RasterBytes) {
        super(Component.m_237115_("screen.formula_mc.track_map"));
        this.mapId = mapId == null ? "" : mapId;
        this.renderMinX = renderMinX;
        this.renderMinZ = renderMinZ;
        // Inverted bounds collapse to a single block rather than giving a negative span.
        this.renderMaxX = Math.max(renderMinX, renderMaxX);
        this.renderMaxZ = Math.max(renderMinZ, renderMaxZ);
        // Zero or negative sizes become 1 and anything above 768 becomes 768. This must happen
        // before boundedBits, which reads rasterW and rasterH.
        this.rasterW = Mth.m_14045_(rasterW, 1, MAX_RASTER_SIDE);
        this.rasterH = Mth.m_14045_(rasterH, 1, MAX_RASTER_SIDE);
        this.rasterBits = boundedBits(rasterBytes);
        this.finishRasterBits = boundedBits(finishRasterBytes);
        this.sector1RasterBits = boundedBits(sector1RasterBytes);
        this.sector2RasterBits = boundedBits(sector2RasterBytes);
        this.sector3RasterBits = boundedBits(sector3RasterBytes);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        ensureTrackTexture();
        // The subscribe request is sent only when f_96541_ and its m_91403_() are both non-null.
        if (!subscribed && f_96541_ != null && f_96541_.m_91403_() != null) {
            subscribed = true;
            ModNetwork.CHANNEL.sendToServer(new ServerboundTrackMapCarsRequestPacket(mapId, true));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        clientTicks++;
    }

    public void updateServerCars(String snapshotMapId, List<ClientboundTrackMapCarsPacket.CarSnapshot> snapshots) {
        // Snapshots for a different map are ignored entirely.
        if (!this.mapId.equals(snapshotMapId)) return;

        Set<Integer> present = new HashSet<>();
        for (ClientboundTrackMapCarsPacket.CarSnapshot snapshot : snapshots) {
            present.add(snapshot.entityId());
            TrackedCar previous = cars.get(snapshot.entityId());
            // A known car restarts from where it is drawn now, so a new target causes no visible
            // jump. A new car appears directly at its target.
            double startX = previous == null ? snapshot.x() : previous.xAt(clientTicks);
            double startZ = previous == null ? snapshot.z() : previous.zAt(clientTicks);
            // An empty driver name gives an empty team key without calling teamKeyFor.
            String teamKey = snapshot.driverName().isEmpty()
                    ? ""
                    : ClientDriverRosterState.teamKeyFor(snapshot.driverName());
            cars.put(snapshot.entityId(), new TrackedCar(startX, startZ, snapshot.x(), snapshot.z(),
                    clientTicks, snapshot.driverName(), teamKey, snapshot.skinKey()));
        }
        // Each snapshot list is treated as complete, so any car missing from it is dropped.
        cars.keySet().removeIf(id -> !present.contains(id));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, BACKGROUND);
        MapLayout layout = mapLayout();
        graphics.m_280509_(layout.mapX() - 1, layout.mapY() - 1,
                layout.mapX() + layout.mapW() + 1, layout.mapY() + layout.mapH() + 1, MAP_BORDER);
        graphics.m_280509_(layout.mapX(), layout.mapY(),
                layout.mapX() + layout.mapW(), layout.mapY() + layout.mapH(), MAP_BACKGROUND);
        Component styledTitle = this.f_96539_.m_6881_().m_130938_(style -> style.m_131136_(true));
        graphics.m_280653_(f_96547_, styledTitle, f_96543_ / 2, 10, HUD_TEXT);

        drawTrack(graphics, layout);
        List<Component> hoveredTooltip = drawCars(graphics, layout, mouseX, mouseY, partialTick);
        // Super runs after the map and cars, and the tooltip is drawn last so it lies above
        // everything.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!hoveredTooltip.isEmpty()) graphics.m_280666_(f_96547_, hoveredTooltip, mouseX, mouseY);
    }

    private void drawTrack(GuiGraphics graphics, MapLayout layout) {
        // Nothing is drawn until the texture exists, or when the raster has no track bits.
        if (trackTextureLocation == null || rasterBits.isEmpty()) return;
        graphics.m_280588_(layout.mapX(), layout.mapY(),
                layout.mapX() + layout.mapW(), layout.mapY() + layout.mapH());
        // The whole rasterW × rasterH source is stretched over the letterboxed content rectangle,
        // not over the full map panel.
        graphics.m_280411_(trackTextureLocation, layout.contentX(), layout.contentY(),
                layout.contentW(), layout.contentH(), 0.0F, 0.0F,
                rasterW, rasterH, rasterW, rasterH);
        graphics.m_280618_();
    }

    private List<Component> drawCars(GuiGraphics graphics, MapLayout layout, int mouseX, int mouseY, float partialTick) {
        if (cars.isEmpty()) return List.of();
        // Adding partialTick lets markers move smoothly between client ticks.
        double renderTick = clientTicks + partialTick;
        List<Marker> markers = new ArrayList<>(cars.size());
        for (TrackedCar car : cars.values()) {
            // Clamping keeps the 7 px marker and its shadow inside the map border: at least 2 px
            // from the left or top edge and 3 px from the right or bottom.
            int x = Mth.m_14045_(layout.worldToX(car.xAt(renderTick)),
                    layout.mapX() + 2, layout.mapX() + layout.mapW() - 3);
            int z = Mth.m_14045_(layout.worldToZ(car.zAt(renderTick)),
                    layout.mapY() + 2, layout.mapY() + layout.mapH() - 3);
            String label = markerLabel(car.driverName(), car.teamKey(), car.skinKey());
            markers.add(new Marker(x, z, label, car.driverName(), car.teamKey(),
                    car.skinKey(), teamColor(car.teamKey(), car.skinKey())));
        }
        // Markers are sorted by screen row, so those higher on screen choose label spots first and
        // get the preferred positions.
        markers.sort((a, b) -> Integer.compare(a.z(), b.z()));

        // Holds every marker box first, then each label as it is placed, hence the doubled
        // capacity.
        List<LabelBox> occupied = new ArrayList<>(markers.size() * 2);
        for (Marker marker : markers) {
            // The 9 × 9 keep-out box is one pixel larger than the marker shadow on each side.
            occupied.add(new LabelBox(marker.x() - 4, marker.z() - 4, marker.x() + 5, marker.z() + 5));
            graphics.m_280509_(marker.x() - 3, marker.z() - 3, marker.x() + 4, marker.z() + 4, LABEL_SHADOW);
            graphics.m_280509_(marker.x() - 2, marker.z() - 2, marker.x() + 3, marker.z() + 3, marker.color());
        }

        Marker hovered = null;
        for (Marker marker : markers) {
            int labelWidth = f_96547_.m_92895_(marker.label());
            LabelBox box = placeLabel(marker, labelWidth, layout, occupied);
            // Added right away so labels placed later steer around this one.
            occupied.add(box);
            graphics.m_280509_(box.left(), box.top(), box.right(), box.bottom(), LABEL_SHADOW);
            graphics.m_280056_(f_96547_, marker.label(), box.left() + 2, box.top() + 1, marker.color(), false);
            // The pointer hovers a car when it is inside the label or within 4 px of the marker.
            // When several match, the last one in sort order (lowest on screen) wins.
            if (box.contains(mouseX, mouseY) || Math.abs(mouseX - marker.x()) <= 4 && Math.abs(mouseY - marker.z()) <= 4) {
                hovered = marker;
            }
        }
        if (hovered == null) return List.of();

        List<Component> tooltip = new ArrayList<>(2);
        // Uses the full driver name, or the label when the name is empty. A team line is added
        // only when a team key exists.
        tooltip.add(Component.m_237113_(hovered.driverName().isEmpty() ? hovered.label() : hovered.driverName()));
        if (!hovered.teamKey().isEmpty()) {
            tooltip.add(Component.m_237115_("team.formula_mc." + hovered.teamKey()));
        }
        return tooltip;
    }

    private LabelBox placeLabel(Marker marker, int width, MapLayout layout, List<LabelBox> occupied) {
        // Candidates are tried in this order: right-upper, right-lower, left-upper, left-lower,
        // centered above, centered below. For width 30, the left offsets are -41 and the centered
        // offset is -17.
        int[][] offsets = {
                {7, -8}, {7, 2}, {-width - 11, -8}, {-width - 11, 2},
                {-width / 2 - 2, -15}, {-width / 2 - 2, 7}
        };
        LabelBox fallback = null;
        for (int[] offset : offsets) {
            // Clamped to the map. The Math.max keeps the upper bound valid when a label is wider
            // than the map.
            int left = Mth.m_14045_(marker.x() + offset[0], layout.mapX(),
                    Math.max(layout.mapX(), layout.mapX() + layout.mapW() - width - 4));
            int top = Mth.m_14045_(marker.z() + offset[1], layout.mapY(),
                    Math.max(layout.mapY(), layout.mapY() + layout.mapH() - 10));
            LabelBox candidate = new LabelBox(left, top, left + width + 4, top + 10);
            // If every spot collides, the first clamped candidate (right-upper) is used even
            // though it overlaps.
            if (fallback == null) fallback = candidate;
            boolean collides = false;
            for (LabelBox box : occupied) {
                if (candidate.intersects(box)) { collides = true; break; }
            }
            if (!collides) return candidate;
        }
        return fallback;
    }

    private MapLayout mapLayout() {
        int mapX = 16;
        int mapY = 28;
        int mapW = Math.max(1, f_96543_ - 32);
        int mapH = Math.max(1, f_96544_ - 44);
        // The +1 counts both inclusive end blocks.
        int spanX = Math.max(1, renderMaxX - renderMinX + 1);
        int spanZ = Math.max(1, renderMaxZ - renderMinZ + 1);
        // The smaller axis ratio keeps the aspect ratio. For a 640 × 480 screen the map is 608 ×
        // 436. A 200 × 100 span gives scale min(3.04, 4.36) = 3.04 and content 608 × 304, centered
        // at contentY = 28 + 66 = 94.
        double scale = Math.min(mapW / (double) spanX, mapH / (double) spanZ);
        int contentW = Math.max(1, (int) Math.round(spanX * scale));
        int contentH = Math.max(1, (int) Math.round(spanZ * scale));
        int contentX = mapX + (mapW - contentW) / 2;
        int contentY = mapY + (mapH - contentH) / 2;
        return new MapLayout(mapX, mapY, mapW, mapH, contentX, contentY, contentW, contentH,
                scale, renderMinX, renderMinZ);
    }

    private void ensureTrackTexture() {
        if (trackTextureLocation != null) return;
        NativeImage image = new NativeImage(rasterW, rasterH, true);
        byte[] distance = distanceFromTrack();
        final int count = rasterW * rasterH;
        for (int i = 0; i < count; i++) {
            int v = distance[i];
            int pixel = 0;
            // Layers run from widest to most specific, and each later match overwrites the one
            // before. Finish beats the sectors, the sectors beat the plain line, and the line
            // beats the halo.
            if (v >= 0 && v <= TRACK_GLOW_RADIUS) pixel = TRACK_GLOW;
            if (v >= 0 && v <= TRACK_EDGE_RADIUS) pixel = TRACK_EDGE;
            if (v >= 0 && v <= TRACK_SURFACE_RADIUS) pixel = TRACK_SURFACE;
            if (rasterBits.get(i)) pixel = TRACK_LINE_NEUTRAL;
            if (sector1RasterBits.get(i)) pixel = TRACK_BLUE;
            if (sector2RasterBits.get(i)) pixel = TRACK_RED;
            if (sector3RasterBits.get(i)) pixel = TRACK_YELLOW;
            if (finishRasterBits.get(i)) pixel = FINISH;
            // Cells that received no colour are never written. Colours are converted to ABGR byte
            // order before being stored in the image.
            if (pixel != 0) image.m_84988_(i % rasterW, i / rasterW, argbToAbgr(pixel));
        }
        trackTexture = new DynamicTexture(image);
        trackTexture.m_117960_(true, false);
        // Registered under a fixed name. m_7861_ releases it and clears both fields so the texture
        // can be built again.
        trackTextureLocation = Minecraft.m_91087_().m_91097_()
                .m_118490_("formula_mc_track_map", trackTexture);
    }

    /** Breadth-first distance (in raster cells, 8-connected) from the track line, capped at the glow radius; -1 means farther. */
    private byte[] distanceFromTrack() {
        int count = rasterW * rasterH;
        byte[] distance = new byte[count];
        Arrays.fill(distance, (byte) -1);
        // Each cell is enqueued at most once, because its distance is set before it is queued, so
        // count slots are enough.
        int[] queue = new int[count];
        int head = 0;
        int tail = 0;
        // The i < count bound also guards against bits past the raster.
        for (int i = rasterBits.nextSetBit(0); i >= 0 && i < count; i = rasterBits.nextSetBit(i + 1)) {
            distance[i] = 0;
            queue[tail++] = i;
        }
        while (head < tail) {
            int index = queue[head++];
            int value = distance[index];
            // Cells at the glow radius are not expanded. Distances therefore never exceed 5, which
            // fits in a byte, and cells beyond that stay -1.
            if (value >= TRACK_GLOW_RADIUS) continue;
            int x = index % rasterW;
            int y = index / rasterW;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    int nx = x + dx;
                    int ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= rasterW || ny >= rasterH) continue;
                    int next = ny * rasterW + nx;
                    if (distance[next] >= 0) continue;
                    distance[next] = (byte) (value + 1);
                    queue[tail++] = next;
                }
            }
        }
        return distance;
    }

    private BitSet boundedBits(byte[] bytes) {
        // Null becomes an empty set. BitSet.valueOf reads little-endian, so bit i comes from byte
        // i / 8, bit i % 8.
        BitSet result = BitSet.valueOf(bytes == null ? new byte[0] : bytes);
        int max = rasterW * rasterH;
        // Drops any bits at or past rasterW * rasterH so later get calls map only to real pixels.
        if (result.length() > max) result.clear(max, result.length());
        return result;
    }

    private static int argbToAbgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green. For example, 0xFF2D86FF becomes
        // 0xFFFF862D. The & 0xFF masks off sign extension from >>.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb << 16) & 0xFF0000);
    }

    private static String markerLabel(String driverName, String teamKey, String skinKey) {
        if (driverName != null && !driverName.isBlank()) {
            // Names longer than 14 characters become 13 characters plus ".", which is still 14 in
            // total.
            return driverName.length() <= 14 ? driverName : driverName.substring(0, 13) + ".";
        }
        return teamAbbreviation(teamKey, skinKey);
    }

    private static String teamAbbreviation(String teamKey, String skinKey) {
        // Unknown team keys, including "", fall back to the skin key and finally to "CAR".
        return switch (teamKey) {
            case "red_bull" -> "RBR";
            case "mercedes" -> "MER";
            case "ferrari" -> "FER";
            case "mclaren" -> "MCL";
            case "aston_martin" -> "AM";
            case "alpine" -> "ALP";
            case "williams" -> "WIL";
            case "racing_bulls" -> "RB";
            case "haas" -> "HAS";
            case "audi" -> "AUD";
            case "cadillac" -> "CAD";
            default -> skinAbbreviation(skinKey);
        };
    }

    private static String skinAbbreviation(String skinKey) {
        return switch (skinKey) {
            case "amg" -> "MER";
            case "red_bull" -> "RBR";
            case "mclaren" -> "MCL";
            case "ferrari" -> "FER";
            case "alpine" -> "ALP";
            case "aston_martin" -> "AM";
            case "williams" -> "WIL";
            case "racing_bulls" -> "RB";
            case "haas" -> "HAS";
            case "audi" -> "AUD";
            case "cadillac" -> "CAD";
            default -> "CAR";
        };
    }

    private static int teamColor(String teamKey, String skinKey) {
        // An empty team key selects by skin key instead, and "amg" shares the mercedes colour.
        String key = teamKey == null || teamKey.isEmpty() ? skinKey : teamKey;
        return switch (key) {
            case "red_bull" -> 0xFF2B59C3;
            case "mercedes", "amg" -> 0xFF00D2BE;
            case "ferrari" -> 0xFFDC0000;
            case "mclaren" -> 0xFFFF8700;
            case "aston_martin" -> 0xFF006F62;
            case "alpine" -> 0xFF2293D1;
            case "williams" -> 0xFF00A3E0;
            case "racing_bulls" -> 0xFF6692FF;
            case "haas" -> 0xFFE8E8E8;
            case "audi" -> 0xFFD81E2F;
            case "cadillac" -> 0xFFE5C100;
            default -> 0xFFEFEFEF;
        };
    }

    @Override
    public void m_7861_() {
        // The unsubscribe request is sent only when a subscribe was sent earlier.
        if (subscribed && f_96541_ != null && f_96541_.m_91403_() != null) {
            ModNetwork.CHANNEL.sendToServer(new ServerboundTrackMapCarsRequestPacket(mapId, false));
        }
        subscribed = false;
        if (trackTextureLocation != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(trackTextureLocation);
            trackTextureLocation = null;
            trackTexture = null;
        }
        super.m_7861_();
    }

    @Override public boolean m_7043_() { return false; }

    private record MapLayout(int mapX, int mapY, int mapW, int mapH,
                             int contentX, int contentY, int contentW, int contentH,
                             double scale, int worldMinX, int worldMinZ) {
        /**
         * For example, a world x of renderMinX + 10 at scale 3.04 maps to contentX + 30.
         */
        private int worldToX(double x) { return contentX + (int) Math.round((x - worldMinX) * scale); }
        private int worldToZ(double z) { return contentY + (int) Math.round((z - worldMinZ) * scale); }
    }

    private record TrackedCar(double startX, double startZ, double targetX, double targetZ,
                              int updateTick, String driverName, String teamKey, String skinKey) {
        /**
         * Moves from start at progress 0 to target at progress 1.
         */
        private double xAt(double tick) { return Mth.m_14139_(progress(tick), startX, targetX); }
        private double zAt(double tick) { return Mth.m_14139_(progress(tick), startZ, targetZ); }
        private double progress(double tick) {
            // For an update at tick 100, render tick 102 gives 0.5 and ticks 104 and later give 1.
            return Mth.m_14008_((tick - updateTick) / POSITION_UPDATE_TICKS, 0.0, 1.0);
        }
    }

    private record Marker(int x, int z, String label, String driverName,
                          String teamKey, String skinKey, int color) {}
    private record LabelBox(int left, int top, int right, int bottom) {
        private boolean intersects(LabelBox other) {
            // Strict comparisons mean boxes that only share an edge do not count as overlapping.
            return left < other.right && right > other.left && top < other.bottom && bottom > other.top;
        }
        /**
         * Half-open, so right and bottom are excluded, matching how the fill rectangles are drawn.
         */
        private boolean contains(int x, int y) { return x >= left && x < right && y >= top && y < bottom; }
    }
}
