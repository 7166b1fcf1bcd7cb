/*
 * Checks the race start with one player and one Ferrari on a straight strip of track. The
 * formation lap is first turned on and off from the panel. Two starts follow. With a manual
 * gearbox and the throttle held, the car rolls under the lights, which the HUD and chat report as
 * a false start; the car is then held where it stopped. After a switch to automatic, a second
 * start holds the clutch until lights out, and then the car moves off.
 */
package com.welberio.formula_mc.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.entity.Track;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J14: formation lap, start lights, held cars and the false start. */
class RaceStartTest {
    @TempDir
    static Path gameDir;

    /**
     * Opens the panel with the race control key, starts the race and ticks once so the server's
     * start reaches the client.
     */
    private static void startRace(Host host) {
        host.useItem();
        host.click("Start Race");
        assertNull(host.client.f_91080_, "the panel closes");
        host.tick(1);
    }

    @Test
    void lightsHoldTheCarsAndAMoveIsAFalseStart() {
        Host host = Host.boot(gameDir);
        // A strip of track seven blocks wide from z -3 to 120, with no lap timer.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 120; z++) {
                host.setBlock(new BlockPos(x, -1, z), "track_block");
            }
        }
        host.give("car_ferrari", 1);
        host.useOn(new BlockPos(0, -1, 0), Direction.UP);
        FormulaCarEntity car = (FormulaCarEntity) host.nearestEntity();
        host.give("formula_tire_soft", 4);
        for (int i = 0; i < 5; i++) {
            host.useEntity(car);
        }
        host.give("race_control_key", 1);
        host.useItem();
        host.click("Formation Lap");
        host.tick(1);
        assertTrue(RaceSession.isFormationLap() && host.render().contains("FORMATION LAP"));
        // A second click turns the formation lap off and removes the HUD banner.
        host.click("Formation Lap");
        host.tick(1);
        assertFalse(RaceSession.isFormationLap() || host.render().contains("FORMATION LAP"));
        // Passing null to m_91152_ clears the panel before the keys are pressed below.
        host.client.m_91152_(null);

        // Manual gearbox without the clutch: the car rolls while the lights are on.
        Track.press(host, "toggle_transmission");
        startRace(host);
        assertTrue(RaceSession.isRace());
        host.key("key.forward", true);
        host.tick(10);
        List<String> hud = host.render();
        assertTrue(hud.contains("FALSE START"), hud.toString());
        assertTrue(host.messages().contains("False start!"));
        // The position once the false start has locked the car; 60 more ticks must leave it
        // unchanged to within 1e-9.
        double lockedAt = car.m_20189_();
        host.tick(60);
        assertEquals(lockedAt, car.m_20189_(), 1e-9);
        host.key("key.forward", false);

        // A restart within the penalty, automatic: the lights hold the clutch; at lights out the car goes.
        Track.press(host, "toggle_transmission");
        startRace(host);
        host.key("key.forward", true);
        host.tick(20);
        hud = host.render();
        assertTrue(hud.containsAll(List.of("START", "CLUTCH HELD")) && !hud.contains("FALSE START"), hud.toString());
        assertEquals(lockedAt, car.m_20189_(), 1e-9);
        // Waits until 20 ticks past lights out: with lights out at game time 500 and the level at
        // 480, it ticks 40.
        host.tick((int) (RaceSession.lightsOutGameTime() - host.level.m_46467_()) + 20);
        // Moving more than 3 blocks past the locked spot shows the hold was released, with no new
        // false start.
        assertTrue(car.m_20189_() > lockedAt + 3);
        assertFalse(host.messages().contains("False start!"));
    }
}
