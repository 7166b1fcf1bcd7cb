/*
 * Carries a track map snapshot from the server to one player and, on the client, builds a
 * TrackMapScreen from it. sendTo reads every value out of a CompoundTag under the TAG_ keys below
 * and sends the packet on ModNetwork.CHANNEL. encode and decode must write and read the nineteen
 * fields in exactly the same order, with matching write and read calls, or every later field is
 * misread. Both the tag path and the decode path go through the constructor, so they get the same
 * null handling and clamping.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.TrackMapScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundOpenTrackMapPacket {
    /**
     * Keys under which sendTo looks up each value in the supplied tag; the tag has to be written
     * with these same strings for the lookups to line up.
     */
    private static final String TAG_MIN_X = "TrackMapMinX";
    private static final String TAG_MIN_Y = "TrackMapMinY";
    private static final String TAG_MIN_Z = "TrackMapMinZ";
    private static final String TAG_MAX_X = "TrackMapMaxX";
    private static final String TAG_MAX_Y = "TrackMapMaxY";
    private static final String TAG_MAX_Z = "TrackMapMaxZ";
    private static final String TAG_RENDER_MIN_X = "TrackMapRenderMinX";
    private static final String TAG_RENDER_MIN_Z = "TrackMapRenderMinZ";
    private static final String TAG_RENDER_MAX_X = "TrackMapRenderMaxX";
    private static final String TAG_RENDER_MAX_Z = "TrackMapRenderMaxZ";
    private static final String TAG_RASTER_W = "TrackMapRasterW";
    private static final String TAG_RASTER_H = "TrackMapRasterH";
    private static final String TAG_RASTER = "TrackMapRaster";
    private static final String TAG_FINISH_RASTER = "TrackMapFinishRaster";
    private static final String TAG_SECTOR_1_RASTER = "TrackMapSector1Raster";
    private static final String TAG_SECTOR_2_RASTER = "TrackMapSector2Raster";
    private static final String TAG_SECTOR_3_RASTER = "TrackMapSector3Raster";
    private static final String TAG_BLOCK_COUNT = "TrackMapBlockCount";
    private static final String TAG_MAP_ID = "TrackMapId";
    /**
     * 24 * 64 * 64 = 98304; decode passes this value to each of the five raster reads separately,
     * so it bounds each array on its own, not their total.
     */
    private static final int MAX_RASTER_BYTES = 24 * 64 * 64;
    /**
     * Used as the string bound both when encode writes the map id and when decode reads it, so the
     * two sides agree.
     */
    private static final int MAX_MAP_ID_LENGTH = 64;

    private final String mapId;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    /**
     * Render bounds cover only X and Z, a flat rectangle kept separately from the full min/max box
     * above.
     */
    private final int renderMinX;
    private final int renderMinZ;
    private final int renderMaxX;
    private final int renderMaxZ;
    private final int rasterW;
    private final int rasterH;
    private final int detectedTrackBlocks;
    /**
     * Five byte rasters (track, finish and three sectors) handed to TrackMapScreen unchanged;
     * after construction none of them is null.
     */
    private final byte[] rasterBytes;
    private final byte[] finishRasterBytes;
    private final byte[] sector1RasterBytes;
    private final byte[] sector2RasterBytes;
    private final byte[] sector3RasterBytes;

    public ClientboundOpenTrackMapPacket(
            String mapId,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            int renderMinX,
            int renderMinZ,
            int renderMaxX,
            int renderMaxZ,
            int rasterW,
            int rasterH,
            int detectedTrackBlocks,
            byte[] rasterBytes,
            byte[] finishRasterBytes,
            byte[] sector1RasterBytes,
            byte[] sector2RasterBytes,
            byte[] sector3RasterBytes
    ) {
        // Null becomes an empty string, so encode always has a string to write.
        this.mapId = mapId == null ? "" : mapId;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.renderMinX = renderMinX;
        this.renderMinZ = renderMinZ;
        this.renderMaxX = renderMaxX;
        this.renderMaxZ = renderMaxZ;
        // Width and height are floored at 1: for example 0 or -3 becomes 1, while 48 stays 48.
        this.rasterW = Math.max(1, rasterW);
        this.rasterH = Math.max(1, rasterH);
        // A negative block count becomes 0; zero and positive counts pass through unchanged.
        this.detectedTrackBlocks = Math.max(0, detectedTrackBlocks);
        // Null arrays become zero-length ones, so an absent raster reaches encode and the screen
        // as an empty array rather than null.
        this.rasterBytes = rasterBytes == null ? new byte[0] : rasterBytes;
        this.finishRasterBytes = finishRasterBytes == null ? new byte[0] : finishRasterBytes;
        this.sector1RasterBytes = sector1RasterBytes == null ? new byte[0] : sector1RasterBytes;
        this.sector2RasterBytes = sector2RasterBytes == null ? new byte[0] : sector2RasterBytes;
        this.sector3RasterBytes = sector3RasterBytes == null ? new byte[0] : sector3RasterBytes;
    }

    /**
     * Sends the driver roster to this player first and the map afterwards, so the roster packet is
     * queued ahead of the map packet. Each constructor argument is read from the tag under the
     * matching TAG_ key, in the order the constructor declares its parameters.
     */
    public static void sendTo(ServerPlayer player, CompoundTag tag) {
        ClientboundDriverRosterPacket.sendTo(player);
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ClientboundOpenTrackMapPacket(
                        tag.m_128461_(TAG_MAP_ID),
                        tag.m_128451_(TAG_MIN_X),
                        tag.m_128451_(TAG_MIN_Y),
                        tag.m_128451_(TAG_MIN_Z),
                        tag.m_128451_(TAG_MAX_X),
                        tag.m_128451_(TAG_MAX_Y),
                        tag.m_128451_(TAG_MAX_Z),
                        tag.m_128451_(TAG_RENDER_MIN_X),
                        tag.m_128451_(TAG_RENDER_MIN_Z),
                        tag.m_128451_(TAG_RENDER_MAX_X),
                        tag.m_128451_(TAG_RENDER_MAX_Z),
                        tag.m_128451_(TAG_RASTER_W),
                        tag.m_128451_(TAG_RASTER_H),
                        tag.m_128451_(TAG_BLOCK_COUNT),
                        tag.m_128463_(TAG_RASTER),
                        tag.m_128463_(TAG_FINISH_RASTER),
                        tag.m_128463_(TAG_SECTOR_1_RASTER),
                        tag.m_128463_(TAG_SECTOR_2_RASTER),
                        tag.m_128463_(TAG_SECTOR_3_RASTER)
                )
        );
    }

    /**
     * Writes the map id, ten plain ints for the box and render bounds, three values for raster
     * size and block count, and then the five arrays. Adding or reordering a field means changing
     * this method and decode together.
     */
    public static void encode(ClientboundOpenTrackMapPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.mapId, MAX_MAP_ID_LENGTH);
        buffer.writeInt(packet.minX);
        buffer.writeInt(packet.minY);
        buffer.writeInt(packet.minZ);
        buffer.writeInt(packet.maxX);
        buffer.writeInt(packet.maxY);
        buffer.writeInt(packet.maxZ);
        buffer.writeInt(packet.renderMinX);
        buffer.writeInt(packet.renderMinZ);
        buffer.writeInt(packet.renderMaxX);
        buffer.writeInt(packet.renderMaxZ);
        // These three use a different write call from the fixed-size ints above; decode pairs it
        // with m_130242_.
        buffer.m_130130_(packet.rasterW);
        buffer.m_130130_(packet.rasterH);
        buffer.m_130130_(packet.detectedTrackBlocks);
        buffer.m_130087_(packet.rasterBytes);
        buffer.m_130087_(packet.finishRasterBytes);
        buffer.m_130087_(packet.sector1RasterBytes);
        buffer.m_130087_(packet.sector2RasterBytes);
        buffer.m_130087_(packet.sector3RasterBytes);
    }

    /**
     * Rebuilds the packet through the public constructor, so decoded values get the same clamping;
     * for example, a width read as 0 is stored as 1.
     */
    public static ClientboundOpenTrackMapPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundOpenTrackMapPacket(
                buffer.m_130136_(MAX_MAP_ID_LENGTH),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130101_(MAX_RASTER_BYTES),
                buffer.m_130101_(MAX_RASTER_BYTES),
                buffer.m_130101_(MAX_RASTER_BYTES),
                buffer.m_130101_(MAX_RASTER_BYTES),
                buffer.m_130101_(MAX_RASTER_BYTES)
        );
    }

    /**
     * enqueueWork moves the body onto the main thread. DistExecutor then runs it only on the
     * client, and keeping Minecraft and TrackMapScreen inside the nested ClientOnly class means
     * this method never refers to them directly.
     */
    public static void handle(ClientboundOpenTrackMapPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.handle(packet)
        ));
        // The packet is marked handled right after the work is queued, before that work has run.
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        /**
         * Builds a TrackMapScreen from all nineteen fields in constructor order and passes it to
         * m_91152_ on the object returned by Minecraft.m_91087_().
         */
        private static void handle(ClientboundOpenTrackMapPacket packet) {
            Minecraft.m_91087_().m_91152_(new TrackMapScreen(
                    packet.mapId,
                    packet.minX,
                    packet.minY,
                    packet.minZ,
                    packet.maxX,
                    packet.maxY,
                    packet.maxZ,
                    packet.renderMinX,
                    packet.renderMinZ,
                    packet.renderMaxX,
                    packet.renderMaxZ,
                    packet.rasterW,
                    packet.rasterH,
                    packet.detectedTrackBlocks,
                    packet.rasterBytes,
                    packet.finishRasterBytes,
                    packet.sector1RasterBytes,
                    packet.sector2RasterBytes,
                    packet.sector3RasterBytes
            ));
        }
    }
}
