/*
 * Tests the track map item end to end. Two corner uses start a scan of the ring that runs over
 * ticks, with its progress and result sent as chat. A sneaking use then opens TrackMapScreen with
 * the drawn raster and live car labels. Closing the screen stops the car position packets, and F7
 * reopens the scanned map from the inventory. A second test checks the area size limit and the cap
 * on scans running at once, which lifts once the other scanning players leave.
 */
package com.welberio.formula_mc.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.TrackMapScreen;
import com.welberio.formula_mc.network.ClientboundTrackMapCarsPacket;
import com.welberio.formula_mc.network.ModNetwork;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import standin.Host;

/** The track map: two corners start a scan over ticks; the scanned map opens with the cars on it. */
class TrackMapTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        // A 21 x 21 ring of track at y -1, with the finish and a sector 2 marker on it.
        for (int i = 0; i <= 20; i++) {
            // Each i adds one block on each side, so the corners are set twice: the ring has 4 ×
            // 21 − 4 = 80 distinct columns, the count the scan reports.
            for (BlockPos pos : List.of(new BlockPos(i, -1, 0), new BlockPos(i, -1, 20),
                    new BlockPos(0, -1, i), new BlockPos(20, -1, i))) {
                host.setBlock(pos, "track_block");
            }
        }
        // Both markers replace blocks on the ring itself, which still scans as 80 columns.
        host.setBlock(new BlockPos(10, -1, 0), "lap_timer_block");
        host.setBlock(new BlockPos(20, -1, 10), "sector_2_block");
    }

    private static ItemStack hold(String item) {
        // Empties the selected slot first, so the item just given is the one held.
        host.player.m_150109_().setItem(host.player.m_150109_().selected, ItemStack.f_41583_);
        return host.give(item, 1);
    }

    private static void use(int x, int z) {
        host.useOn(new BlockPos(x, -1, z), Direction.UP);
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Asks the item itself for its tooltip lines and turns each component into plain text.
        stack.m_41720_().m_7373_(stack, host.level, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    /** Where the screen drew the car's label "FER" (a Ferrari with no driver). */
    private static int labelX() {
        // Renders one frame and takes the x of the first text drawn as FER; throws if no such
        // label was drawn.
        return host.client.renderFrame(1.0f, e -> { }).gui().getTexts().stream()
                .filter(t -> t.text().equals("FER")).findFirst().orElseThrow().x();
    }

    @Test
    void scanThenOpenWithTheCars() {
        hold("car_ferrari");
        // The car stands on the ring at x 5, z 0, so it shows on the scanned map.
        use(5, 0);
        Entity car = host.nearestEntity();

        ItemStack map = hold("track_map");
        host.messages();
        use(0, 0);
        assertEquals(List.of("First corner set at 0, -1, 0. Now use the map on the opposite corner"), host.messages());
        assertEquals(List.of("First corner selected"), tooltip(map));
        use(20, 20);
        // The area from 0 to 20 spans x and z chunks 0 and 1, hence 4 chunks of 16 blocks.
        assertEquals(List.of("Scanning the track (4 chunks)..."), host.messages());
        List<String> said = new ArrayList<>();
        // The raster is built off the server thread: each tick waits for that work to end.
        for (int i = 0; i < 300 && !said.contains("Track scanned: 80 track columns found"); i++) {
            ForkJoinPool.commonPool().awaitQuiescence(1, TimeUnit.MINUTES);
            host.tick(1);
            said.addAll(host.messages());
        }
        // Only the last two messages are fixed; how many progress messages come before them may
        // vary.
        assertEquals(List.of("Scanning the track: 100%", "Track scanned: 80 track columns found"),
                said.subList(said.size() - 2, said.size()), said.toString());
        assertEquals(List.of("Scanned track: 80 columns"), tooltip(host.player.m_21205_()));

        host.sneak(true);
        // Using the map in the air while sneaking opens the screen instead of setting a corner.
        host.useItem();
        host.sneak(false);
        assertTrue(host.client.f_91080_ instanceof TrackMapScreen);
        // The raster drawn: the finish white, the ring owned by sector 2 (red), the infield empty.
        NativeImage raster = host.client.m_91097_().getTextures().values().iterator().next().getPixels();
        assertEquals(List.of(21, 21, 0xFFFFFFFF, 0xFF4B35FF, 0),
                List.of(raster.getWidth(), raster.getHeight(), raster.getPixel(10, 0), raster.getPixel(5, 20), raster.getPixel(10, 10)));
        host.tick(1);
        int before = labelX();
        // Moving the car from x 5 to x 15 along the ring must move its label right within eight
        // ticks.
        car.m_6034_(15.5, 0, 0.5);
        host.tick(8);
        assertTrue(labelX() > before, "the car's new place came in");

        host.escape();
        assertNull(host.client.f_91080_);
        assertTrue(host.client.m_91097_().getTextures().isEmpty());
        // One tick first, so any car packet already on its way is counted before the baseline.
        host.tick(1);
        int carPackets = ModNetwork.CHANNEL.handledCount(ClientboundTrackMapCarsPacket.class);
        host.tick(8);
        assertEquals(carPackets, ModNetwork.CHANNEL.handledCount(ClientboundTrackMapCarsPacket.class), "closing stops the cars");

        // The key is held down over two ticks so that a tick sees it pressed.
        host.client.pressKey(GLFW.GLFW_KEY_F7);
        host.tick(2);
        host.client.releaseKey(GLFW.GLFW_KEY_F7);
        assertTrue(host.client.f_91080_ instanceof TrackMapScreen, "F7 opens the scanned map from the inventory");
        host.tick(1);
        assertTrue(host.render().contains("FER"));
        // Closes the screen so the shared host starts the next test with none open.
        host.client.m_91152_(null);
    }

    @Test
    void tooLargeAnAreaAndTooManyScansAreRefused() {
        List<ServerPlayer> others = new ArrayList<>();
        // Four other players each leave a scan running from 0, 0 to 500, 500, so one more scan is
        // refused.
        for (int i = 0; i < 4; i++) {
            ServerPlayer other = host.join("Scanner" + i, 0);
            other.m_150109_().setItem(other.m_150109_().selected, new ItemStack(ModItems.TRACK_MAP.get()));
            host.useOn(other, new BlockPos(0, -1, 0), Direction.UP);
            host.useOn(other, new BlockPos(500, -1, 500), Direction.UP);
            others.add(other);
        }
        hold("track_map");
        use(0, 0);
        host.messages();
        // 6000, 6000 is refused for its size; the first corner stays set, so 20, 20 is then tried
        // and refused for the scan count.
        use(6000, 6000);
        use(20, 20);
        assertEquals(List.of("That area is too large to scan", "Too many track scans are running. Try again later"),
                host.messages());
        // Once the other players are removed, the same corners are accepted.
        others.forEach(other -> host.server.m_6846_().remove(other));
        use(20, 20);
        assertEquals(List.of("Scanning the track (4 chunks)..."), host.messages());
    }
}
