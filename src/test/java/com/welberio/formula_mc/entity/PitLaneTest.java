/*
 * Drives a car on the throttle through a pit lane placed just after a short timed straight, once
 * in qualifying and once in race mode, reading the leaderboard row and HUD each time. The lane
 * must hold the car near 80 km/h and show the driver as IN PIT and then OUT LAP. In a race,
 * leaving at the pit exit counts as crossing the line.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J9: through the pit lane on the throttle, with the leaderboard (Tab) held. */
class PitLaneTest {
    @TempDir
    static Path gameDir;
    static Host host;

    /** Lets ticks pass until the car is past z; returns what the HUD then draws. */
    static String driveTo(FormulaCarEntity car, double z) {
        while (car.m_20189_() < z) {
            host.tick(1);
        }
        return String.join(" ", host.render());
    }

    @Test
    void pitLaneHoldsEightyAndSetsTheDriversStatus() {
        host = Host.boot(gameDir);
        Track.floor(host, 8, 16, -5, 90);
        String[] markers = {"lap_timer_block", "sector_1_block", "sector_2_block", "sector_3_block"};
        // Two matching lanes, at x 10 and x 14, one for each run's new car.
        for (int x = 10; x <= 14; x += 4) {
            for (int i = 0; i < 4; i++) {
                // Finish and sectors 1 to 3 at z 3, 5, 7 and 9, ahead of the lane.
                host.setBlock(new BlockPos(x, -1, 3 + 2 * i), markers[i]);
            }
            for (int z = 11; z <= 60; z++) {
                // Stop line at z 12, exit at z 58, and plain lane blocks on every other z from 11
                // to 60.
                host.setBlock(new BlockPos(x, -1, z),
                        z == 12 ? "pit_stop_line_block" : z == 58 ? "pit_stop_exit_block" : "pit_lane_block");
            }
        }
        host.key("key.formula_mc.lap_leaderboard", true);
        host.key("key.forward", true);

        host.command("/formula mode qualifying");
        FormulaCarEntity car = Track.car(host, 10, 0);
        host.useEntity(car);
        String hud = driveTo(car, 40);
        // Multiplying by 3.6 turns metres per second into km/h; 80 km/h is about 22.2 m/s, with
        // 0.5 km/h allowed either way.
        assertEquals(80.0, car.getSpeedMs() * 3.6, 0.5);
        assertTrue(hud.contains("1 Dev --:--.--- --:--.--- IN PIT") && hud.contains(" 80 km/h"), hud);
        hud = driveTo(car, 80);
        assertTrue(car.getSpeedMs() * 3.6 > 90 && hud.contains("1 Dev --:--.--- --:--.--- OUT LAP"), hud);
        // A one-tick sneak leaves the car before the race run boards a new one.
        host.sneak(true);
        host.tick(1);
        host.sneak(false);

        host.command("/formula mode race");
        car = Track.car(host, 14, 0);
        host.useEntity(car);
        assertTrue(driveTo(car, 40).contains("LAP 1/10"));
        hud = driveTo(car, 60);
        assertTrue(hud.contains("LAP 2/10") && !hud.contains("LAST LAP --:--.---"), "the exit counts as the line: " + hud);
    }
}
