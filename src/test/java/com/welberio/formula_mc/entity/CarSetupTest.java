/*
 * Drives the car setup flow through a booted Host. A tool cabinet placed facing the player first
 * reports that no car is near; with a car placed, it opens CarSetupScreen. Its preset, row buttons
 * and Apply change the car's CarSetup. It also checks that the help dialog takes every click, that
 * Escape throws away changes not yet applied, and that the steering physics turns to the applied
 * lock.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.CarSetupScreen;
import com.welberio.formula_mc.physics.CarSetup;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J12: the car setup screen at a tool cabinet. */
class CarSetupTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        // Track blocks at y -1 over x and z from -5 to 10 give the cabinet and the car ground to
        // be placed on.
        Track.floor(host, -5, 10, -5, 10);
    }

    @Test
    void toolCabinetSetsUpTheNearestCar() {
        // Placed south of the player, who looks south: the cabinet faces north, toward the player.
        BlockPos cabinet = new BlockPos(0, 0, 3);
        host.give("tool_cabinet", 1);
        // The cabinet goes in by using the top face of the block just below its spot.
        host.useOn(cabinet.m_7495_(), Direction.UP);
        assertEquals("Block{formula_mc:tool_cabinet}[facing=north]", host.level.m_8055_(cabinet).toString());
        host.useOn(cabinet, Direction.NORTH);
        assertEquals(List.of("No car within 8 blocks"), host.messages());

        FormulaCarEntity car = Track.car(host, 4, 0);
        // Drains the chat so the later check sees only the apply message.
        host.messages();
        host.useOn(cabinet, Direction.NORTH);
        assertInstanceOf(CarSetupScreen.class, host.client.f_91080_);
        assertTrue(host.click("Corners"));
        assertTrue(host.click("+"));
        assertTrue(host.click("-"));
        assertTrue(host.click("-"));
        assertEquals("clicked", host.click("+", 5)); // the fifth row: gear ratio
        assertEquals("clicked", host.click("?", 5));
        assertEquals("click not taken", host.click("Apply", 1), "the help dialog takes every click");
        host.escape(); // closes the help dialog only
        // Before Apply, the screen must already show the edited values, with downforce 7 and a
        // 23deg lock, taken from the Corners preset and the row clicks.
        assertTrue(host.render().containsAll(List.of("Car: Ferrari Car", "Downforce", "7", "23deg", "-1")));
        assertTrue(host.click("Apply"));
        // The apply message only shows up once a tick has passed.
        host.tick(1);
        assertEquals(List.of("Car setup applied"), host.messages());
        // The arguments follow the order checked in CarPhysicsTest: downforce, aero balance,
        // steering lock, brake bias, gear ratio, rear stability.
        CarSetup setup = new CarSetup(7, 47.5, 23, 57, -1, 4);
        assertEquals(setup, car.getCarSetup());
        host.useOn(cabinet, Direction.NORTH);
        // A change made after reopening the screen is never applied: Escape closes it and the car
        // keeps the earlier setup.
        host.click("+", 5);
        host.escape();
        host.tick(1);
        assertNull(host.client.f_91080_);
        assertEquals(setup, car.getCarSetup(), "leaving with Escape discards the change");

        // The physics steers to the setup's 23° lock, not the default 21°.
        host.useEntity(car);
        host.key("key.right", true);
        // Twenty ticks of right steering give the angle time to settle at full lock; only its size
        // is checked, not its sign.
        host.tick(20);
        assertEquals(23.0, Math.abs(car.getSteerAngle()), 1e-3);
    }
}
