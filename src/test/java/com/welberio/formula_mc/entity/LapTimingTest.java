/*
 * Tests lap, sector and race timing by placing the server's car one block further along a straight
 * on each tick. The finish and sector markers are set into that straight, and each test reads the
 * driver's HUD text. The host and car are static and shared between tests, so each test sets the
 * session mode first. A second car, ridden by Ann, gives the leaderboard a second row with no
 * times.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.ClientLapTimerState;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundLapLeaderboardRequestPacket;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J7 lap and sector timing, J8 the leaderboard: the server's car moved over a straight a block a tick. */
class LapTimingTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static FormulaCarEntity car;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        Track.floor(host, 0, 20, -5, 50);
        // Finish at z 10 and sectors 1, 2 and 3 at z 20, 30 and 40, all set into the floor at y
        // -1.
        String[] markers = {"lap_timer_block", "sector_1_block", "sector_2_block", "sector_3_block"};
        for (int i = 0; i < 4; i++) {
            host.setBlock(new BlockPos(0, -1, 10 + 10 * i), markers[i]);
        }
        // Ann boards a car at x 20 so she shows on the leaderboard; the test player then rides the
        // car at x 0.
        Track.car(host, 20, 0).m_6096_(host.join("Ann", 0), InteractionHand.MAIN_HAND);
        car = Track.car(host, 0, 0);
        host.useEntity(car);
    }

    /** Puts the server's car with its centre over block z = from, then moves it a block a tick to z = to. */
    static void move(int from, int to) {
        // One block per tick at 20 ticks a second makes 20 blocks a second, so ten blocks take
        // 0.500 s.
        for (int z = from; z <= to; z++) {
            car.m_6034_(0.5, 0, z + 0.5);
            host.tick(1);
        }
    }

    static String hud() {
        return String.join(" ", host.render());
    }

    @Test
    void sectorsInOrderAndTheLapReachTheDriversHud() {
        host.command("/formula mode qualifying");
        move(0, 12);
        move(28, 45);
        assertTrue(hud().contains("S1 --.--- S2 --.--- S3 --.---"), "sectors 2 and 3 before 1 are ignored");
        move(15, 45);
        // S1 1.300 is 26 ticks after the finish tick at z 10: z 11 and 12 (2 ticks), then 28 to 45
        // (18), then 15 to 20 (6).
        assertTrue(hud().contains("S1 1.300 S2 0.500 S3 0.500"), hud());
        move(0, 12);
        String hud = hud();
        assertTrue(hud.contains("Q1 17:57  LAP 2/3"), "the stage clock runs: " + hud);
        // The lap of 0:03.100 is S1 1.300, plus S2 0.500 and S3 0.500, plus 16 ticks (0.800) from
        // z 40 through 45 and then 0 to 10.
        assertTrue(hud.contains("S1 1.300 S2 0.500 S3 0.500 Q1 TIMES LAST 0:03.100 BEST 0:03.100"), hud);
        move(5, 12);
        assertTrue(hud().contains("LAP 2/3 0:00.550"), "a crossing within 40 ticks does not restart the lap");
    }

    @Test
    void raceLapsCountToTheSetNumberThenFinish() {
        host.command("/formula mode race");
        host.command("/formula race_control");
        for (int i = 0; i < 8; i++) {
            // Eight presses bring the lap count down to the 2 named in the comment below.
            host.click("-1 Lap");
        }
        host.client.m_91152_(null); // 2 laps, screen closed
        // Four full passes cross the finish four times; completed laps are expected to stop at 2.
        for (int crossing = 0; crossing < 4; crossing++) {
            move(0, 45);
        }
        assertEquals(2, car.getRaceCompletedLaps());
        // 0:02.300 is 46 ticks, one full lap: z 11 to 45 (35 ticks) and then 0 to 10 (11).
        assertTrue(hud().contains("LAP 2/2 0:02.300"), hud());
        assertTrue(ClientLapTimerState.isFinishedRaceSession(), "the chequered flag shows");
    }

    @Test
    void leaderboardIsAskedForEveryTenTicksWhileTabIsHeld() {
        host.command("/formula mode qualifying");
        move(0, 45);
        move(0, 12);
        int asked = ModNetwork.CHANNEL.handledCount(ServerboundLapLeaderboardRequestPacket.class);
        host.key("key.formula_mc.lap_leaderboard", true);
        // 25 ticks held, at one request every ten ticks, give three more handled requests.
        host.tick(25);
        assertEquals(asked + 3, ModNetwork.CHANNEL.handledCount(ServerboundLapLeaderboardRequestPacket.class));
        String held = hud();
        host.key("key.formula_mc.lap_leaderboard", false);
        // Dev's best and last 0:02.300 is the same 46-tick lap; Ann has no times yet.
        assertTrue(held.contains("# DRIVER BEST LAST NOW STATUS 1 Dev 0:02.300 0:02.300 0:01.150 "
                + "2 Ann --:--.--- --:--.--- --:--.---"), held);
        assertFalse(hud().contains("DRIVER"));
    }
}
