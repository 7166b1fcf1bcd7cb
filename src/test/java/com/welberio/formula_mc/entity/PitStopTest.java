/*
 * Checks the pit stop flow. A car driven onto a pit stop block stops there and opens PitStopScreen
 * for its driver. It stays held, even with the throttle down, until a compound is picked; then all
 * four wheels get that compound and the car moves on. A tyre request from a passenger who is not
 * the driver first leaves the car's soft tyres as they were.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.client.PitStopScreen;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundPitStopTirePacket;
import com.welberio.formula_mc.physics.TireCompound;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J10: a pit stop fits the compound the driver picks on the pit stop screen. */
class PitStopTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        Track.floor(host, -5, 5, -5, 70);
        // Pit stop blocks at z 12 on the driven line and at z 60 under the second car.
        host.setBlock(new BlockPos(0, -1, 12), "formula_mc:pit_stop_block");
        host.setBlock(new BlockPos(0, -1, 60), "formula_mc:pit_stop_block");
    }

    @Test
    void driverPicksTyresAtThePitStop() {
        // On a car standing over a pit stop block, a passenger who is not the driver can't order tyres.
        FormulaCarEntity other = Track.car(host, 0, 60);
        ServerPlayer driver = host.join("Driver", 0);
        // Driver takes the car first, so the test player who boards next is a rider who is not the
        // driver.
        other.m_6096_(driver, InteractionHand.MAIN_HAND);
        host.player.startRiding(other, true);
        host.tick(2);
        // The request names the car by its id and the compound by key; wheel 0 must still hold the
        // soft tyre that Track.car fits.
        ModNetwork.CHANNEL.sendToServer(new ServerboundPitStopTirePacket(other.m_19879_(), "medium"));
        host.tick(2);
        assertEquals(TireCompound.SOFT, other.getWheelCompound(0));
        host.player.stopRiding();
        // Closes any screen the stop opened and drains the chat so the next checks start clear.
        host.client.m_91152_(null);
        host.messages();

        FormulaCarEntity car = Track.car(host, 0, 0);
        host.useEntity(car);
        host.key("key.forward", true);
        // Forty ticks of throttle from z 0 carry the car onto the block at z 12, where it is held.
        host.tick(40);
        double held = car.m_20189_();
        assertTrue(held > 12 && held < 13, "stopped over the pit stop block at z " + held);
        assertInstanceOf(PitStopScreen.class, host.client.f_91080_);
        host.escape();
        assertNull(host.client.f_91080_);
        host.key("key.forward", true); // the screen let go of the throttle
        host.tick(20);
        // Exact equality: over 20 ticks with the throttle down, the car did not move at all.
        assertEquals(held, car.m_20189_(), "held there with the throttle down");
        assertInstanceOf(PitStopScreen.class, host.client.f_91080_, "the screen is back");
        // The compounds are offered in this fixed order; a click finds a button by its label.
        assertEquals(List.of("Hard Tire", "Medium Tire", "Soft Tire", "Intermediate Tire", "Wet Tire"),
                host.client.f_91080_.getButtonLabels());
        assertTrue(host.click("Medium Tire"));
        host.key("key.forward", true);
        host.tick(20);
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(TireCompound.MEDIUM, car.getWheelCompound(slot));
        }
        assertTrue(host.messages().contains("Pit stop: Medium Tire fitted"));
        // More than three blocks past the hold point after 20 throttle ticks shows that the hold
        // is gone.
        assertTrue(car.m_20189_() > held + 3, "released");
    }
}
