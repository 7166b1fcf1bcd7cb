/*
 * Fits and removes tyres by hand on a placed car, checking the chat replies, the tyre item tooltip
 * and the tyre panel shown while a key is held. Driving must warm and wear the tyres, and a wheel
 * can't come off while the car moves. After rain soaks the track, a launch on soft slicks is
 * compared with the dry launch. The common config is edited first so the soak takes 5 instead of
 * 120.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.physics.TireCompound;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J11: tyres fitted and taken off by hand, their wear, warmth and wet grip, the tyre panel and tooltip. */
class TiresByHandTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() throws Exception {
        host = Host.boot(gameDir);
        Path config = gameDir.resolve("config/formula_mc-common.toml");
        // Rewrites the generated config file and reloads it; String.replace leaves the text as it
        // was if that exact line isn't there.
        Files.writeString(config, Files.readString(config).replace("wetSoakTime = 120.0", "wetSoakTime = 5.0"));
        ModConfig.loadAll(gameDir.resolve("config"));
        Track.floor(host, -5, 5, -5, 120);
    }

    private static void removeWheel() {
        Track.press(host, "remove_wheel");
        host.tick(1);
    }

    @Test
    void tyresByHand() {
        host.give("car_ferrari", 1);
        // The car goes on the top face of the floor block under the origin.
        host.useOn(new BlockPos(0, -1, 0), Direction.UP);
        FormulaCarEntity car = (FormulaCarEntity) host.nearestEntity();
        host.give("formula_tire_soft", 4);
        // This is the tooltip of the soft tyre stack now held.
        assertEquals(List.of("Marking: Red", "Dry grip: 1.50", "Wear: High", "Use on a car to fit it"), host.tooltip());
        for (int i = 0; i < 4; i++) {
            host.useEntity(car);
        }
        host.give("formula_tire_medium", 1);
        host.useEntity(car);
        assertEquals(List.of("Installed Soft Tire (1/4 wheels)", "Installed Soft Tire (2/4 wheels)",
                "Installed Soft Tire (3/4 wheels)", "Installed Soft Tire (4/4 wheels)",
                "All four wheels are already installed"), host.messages());

        // K by the standing car: the nearest wheel (rear left, from the car's middle) comes off into the inventory.
        removeWheel();
        assertEquals(List.of("Removed Soft Tire"), host.messages());
        assertEquals(null, car.getWheelCompound(2));
        assertEquals("formula_mc:formula_tire_soft", host.player.m_150109_().m_8020_(1).m_41720_().toString());
        host.useEntity(car);
        // Using the car again with the medium tyre held fills the empty wheel, slot 2.
        assertEquals(TireCompound.MEDIUM, car.getWheelCompound(2));

        // With all four wheels on, this use boards the car, which the launch below needs.
        host.useEntity(car);
        host.key("tire_wear_hud", true);
        assertTrue(host.render().containsAll(List.of("TIRES", "Avg 0%", "FL", "RR")));
        host.key("tire_wear_hud", false);
        assertFalse(host.render().contains("TIRES"));

        host.key("key.forward", true);
        // Thirty ticks of full throttle on a dry track give the baseline speed.
        host.tick(30);
        float dry = car.getSpeedMs();
        assertTrue(car.getTireWarmth() > 0.05 && car.getTireWear() > 0, "warm and worn by driving");
        removeWheel();
        // Taking a wheel off a moving car is refused, so all four stay fitted.
        assertTrue(host.messages().contains("Stop the car before removing a wheel"));
        assertEquals(4, car.installedWheelCount());

        // Out of the car (it parks), rain for longer than the soak time, then the same launch on slicks.
        host.key("key.forward", false);
        host.sneak(true);
        host.tick(1);
        host.sneak(false);
        host.level.setWeather(true, false);
        // 110 ticks is 5.5 s, just over the 5 s soak set in boot, so wetness reaches its full 1.0.
        host.tick(110);
        assertEquals(1.0, car.getTrackWetness());
        host.useEntity(car);
        host.key("key.forward", true);
        host.tick(30);
        // The same 30 ticks from rest must end below half the dry speed.
        assertTrue(car.getSpeedMs() < dry / 2, "slicks lose grip on a wet track: " + car.getSpeedMs() + " against " + dry);
    }
}
