/*
 * Drives the race control panel through Host in four ordered tests that share one static host, so
 * each test starts from the state the one before it left. Boot joins Alex beside the host's own
 * player, Dev, and opens the panel with the race control key. Each test then clicks buttons and
 * ticks the server. It checks the client roster and race-control state, the rendered text, the
 * server weather, the car and the chat messages. The last test swaps Dev for Sam, so it must run
 * last.
 */
package com.welberio.formula_mc.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.AdminRaceControlScreen;
import com.welberio.formula_mc.client.ClientDriverRosterState;
import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J13, J15, J16: the race control panel, its stewards and teams tabs, with an op (Dev) and a non-op (Alex). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaceControlTest {
    @TempDir
    static Path gameDir;
    static Host host;
    static ServerPlayer alex;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        alex = host.join("Alex", 0);
        // The key is used by Dev, and the tick lets the panel and roster reach the client.
        host.give("race_control_key", 1);
        host.useItem();
        host.tick(1);
    }

    @Test
    @Order(1)
    void teamsAreAssignedAndClearedAndFollowLogins() {
        // Alex leaves at the end of this test, so the later tests see only Dev.
        assertEquals(List.of("Alex", "Dev"), ClientDriverRosterState.onlinePlayerNames());
        host.click("Teams");
        // Picks replace each other rather than add up: the later pick in each pair wins, so only
        // Dev gets a team, Ferrari.
        host.click("Alex");
        host.click("Dev");
        host.click("Red Bull");
        host.click("Ferrari");
        host.click("Assign Team");
        host.tick(1);
        assertEquals("ferrari", ClientDriverRosterState.teamKeyFor("Dev"));
        // The "> " prefix marks the selected row in the rendered list.
        assertTrue(host.render().contains("> Dev - Ferrari"));
        host.click("Dev - Ferrari");
        host.click("Alex");
        host.click("Ferrari");
        // The overload with a count returns a result string instead of failing, so the out-of-view
        // Cadillac can be checked.
        assertEquals("no such button", host.click("Cadillac", 1), "eight teams show at once");
        // Scrolling by -3 brings Cadillac into the eight visible teams.
        assertTrue(host.scroll(-3));
        assertEquals("clicked", host.click("Cadillac", 1));
        host.click("Assign Team");
        host.tick(1);
        assertEquals("cadillac", ClientDriverRosterState.teamKeyFor("Alex"));
        host.click("Clear Team");
        host.tick(1);
        // A cleared team reads back as the empty string.
        assertEquals("", ClientDriverRosterState.teamKeyFor("Alex"));
        // One chat line for each assignment or clearing, in click order.
        assertEquals(List.of("Dev now drives for Ferrari", "Alex now drives for Cadillac", "Alex no longer has a team"),
                host.messages());
        // The roster follows a logout within one tick.
        host.leave(alex);
        host.tick(1);
        assertEquals(List.of("Dev"), ClientDriverRosterState.onlinePlayerNames());
    }

    @Test
    @Order(2)
    void stewardsActOnTheChosenDriver() {
        host.click("Race");
        host.click("Stewards");
        host.tick(1);
        // Return Position toggles: the first click shows the notice and the second clears it, each
        // with its own chat line.
        host.click("Return Position");
        host.tick(1);
        assertTrue(host.render().contains("RETURN POSITION"));
        host.click("Return Position");
        host.tick(1);
        assertFalse(host.render().contains("RETURN POSITION"));
        host.click("5s Penalty");
        host.tick(1);
        host.escape(); // keys reach the leaderboard key only with no screen open
        host.key("key.formula_mc.lap_leaderboard", true);
        host.tick(1);
        List<String> hud = host.render();
        assertTrue(hud.contains("5 SECOND PENALTY") && hud.contains("+5 SEC"), hud.toString());
        host.useItem(); // opening the panel lets go of the key
        host.click("DNF");
        host.escape();
        host.key("key.formula_mc.lap_leaderboard", true);
        host.tick(11); // the held key asks for the leaderboard every 10 ticks
        hud = host.render();
        host.key("key.formula_mc.lap_leaderboard", false);
        // The leaderboard row (laps, last, now, penalty), then the DNF notice.
        assertEquals(List.of("Dev", "0/10", "--:--.---", "DNF", "+5 SEC", "DNF"),
                hud.subList(hud.indexOf("Dev"), hud.indexOf("Dev") + 6));
        // The messages already checked in the first test do not appear again here.
        assertEquals(List.of("Dev was told to give the position back", "Return position order cleared for Dev",
                "Dev got a 5 second penalty",
                "Dev is out of the session (DNF)"), host.messages());
    }

    @Test
    @Order(3)
    void panelButtonsSetTheSessionForEveryone() {
        // Lays a strip of track seven blocks wide at y -1 from z -3 to 200, with the lap timer
        // across the row at z 0 where the car is placed.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 200; z++) {
                host.setBlock(new BlockPos(x, -1, z), z == 0 ? "lap_timer_block" : "track_block");
            }
        }
        // Moves the selection off slot 0 for the car and tires; slot 0 is selected again below
        // before the panel is opened with the key.
        host.player.m_150109_().selected = 1;
        host.give("car_ferrari", 1);
        host.useOn(new BlockPos(0, -1, 0), Direction.UP);
        FormulaCarEntity car = (FormulaCarEntity) host.nearestEntity();
        host.give("formula_tire_soft", 4);
        for (int i = 0; i < 5; i++) {
            host.useEntity(car);
        }
        host.key("key.formula_mc.toggle_ers", true);
        host.tick(2);
        assertEquals(1, car.getErsMode());
        host.player.m_150109_().selected = 0;
        host.useItem();
        // The laps go +1, +1, -1 from the 10 shown as "0/10" in the second test, so 11 is
        // expected.
        for (String button : List.of("Qualifying", "Q2", "+1 Lap", "+1 Lap", "-1 Lap", "Thunder", "Yellow Flag")) {
            host.click(button);
        }
        host.tick(2);
        assertEquals(RaceSession.QualificationStage.Q2, RaceSession.qualificationStage());
        assertEquals(11, RaceSession.raceLaps());
        assertTrue(host.level.isRaining() && host.level.isThundering());
        assertEquals(0, car.getErsMode());
        List<String> hud = host.render();
        // With the panel open, the render holds both the flag banners and the panel rows marked ">
        // ".
        assertTrue(hud.containsAll(List.of("YELLOW FLAG", "OVERTAKE DISABLED", "> Q2", "Race Laps: 11", "> Thunder")), hud.toString());

        host.escape();
        host.key("key.forward", true);
        // Sixty ticks of throttle from the lap timer row start the lap timer.
        host.tick(60);
        assertTrue(car.isLapTimerRunning());
        host.useItem();
        host.click("Rain");
        // Rain replaces Thunder, leaving rain without thunder, and the red flag stops the running
        // lap timer.
        host.click("Red Flag");
        host.tick(1);
        assertTrue(host.level.isRaining() && !host.level.isThundering());
        assertFalse(car.isLapTimerRunning());
        host.escape();
        host.key("key.forward", true); // opening the panel let go of the throttle
        host.tick(10);
        hud = host.render();
        assertTrue(ClientRaceControlState.isRedFlag() && hud.containsAll(List.of("RED FLAG", "100")), hud.toString());
        host.useItem();
        host.click("No Flag");
        // No Flag and Clear undo the flag and the weather before the last test.
        host.click("Clear");
        host.tick(1);
        assertFalse(host.level.isRaining());
    }

    @Test
    @Order(4)
    void aNonOpIsRefused() {
        // Replaces Dev with Sam, who has no operator permission.
        host.logout();
        host.login("Sam", 0);
        host.give("race_control_key", 1);
        host.useItem();
        // Sam's use of the key leaves f_91080_ null and sends only the refusal.
        assertNull(host.client.f_91080_);
        assertEquals(List.of("You need operator permission to use race control"), host.messages());
        // A client that opens the panel anyway: its change is refused and its panel resynced.
        host.client.m_91152_(new AdminRaceControlScreen());
        host.click("Rain");
        // The client shows its own choice at once, before the server answers.
        assertTrue(host.render().contains("> Rain"));
        // After a tick the server has refused the change and kept clear weather. The panel has
        // been resynced to Clear, and a second refusal message has arrived.
        host.tick(1);
        assertFalse(host.level.isRaining());
        assertTrue(host.render().contains("> Clear"));
        assertEquals(List.of("You need operator permission to use race control"), host.messages());
    }
}
