/*
 * Drives one car through a whole session of inputs, checking the server car against its client
 * copy, then checks that a car's state survives saving and reopening the world. Both tests share
 * one Host and floor; the second uses x -40 so its car and markers sit away from the first. Input
 * order matters: the gearbox must be manual before the start clutch holds, and the player must be
 * out of the car before the parked checks.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.physics.CarSetup;
import com.welberio.formula_mc.physics.TireCompound;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J5: riding and driving a car. */
class CarDriveTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        Track.floor(host, -60, 10, -5, 200);
    }

    @Test
    void driveShiftTurnBrakeAndPark() throws Exception {
        Path config = gameDir.resolve("config/formula_mc-common.toml");
        // Turns telemetry logging on and reloads the config, so the ERS phase below writes
        // "[Formula TLM]" lines.
        Files.writeString(config, Files.readString(config).replace("telemetryLog = false", "telemetryLog = true"));
        ModConfig.loadAll(gameDir.resolve("config"));
        FormulaCarEntity car = Track.car(host, 0, 0);
        host.useEntity(car);
        assertSame(car, host.player.m_20202_());
        // The client's copy of the same car, compared with the server car below.
        FormulaCarEntity copy = Track.copy(host, car);

        // Manual gearbox, launch on the start clutch: held, the car stays; let go, it goes.
        Track.press(host, "toggle_transmission");
        host.key("start_clutch", true);
        host.key("key.forward", true);
        host.tick(10);
        assertTrue(car.isStartClutchActive());
        assertFalse(car.isAutoGearbox());
        // While the start clutch is held the car stays exactly at its placed z, the block centre
        // 0.5.
        assertEquals(0.5, car.m_20189_(), 1e-9);
        host.key("start_clutch", false);
        host.tick(20);
        assertTrue(car.m_20189_() > 3, "forward on throttle");
        // The car is in first after the launch: up, up, down gives 1 + 1 + 1 - 1 = 2.
        Track.press(host, "gear_up");
        Track.press(host, "gear_up");
        Track.press(host, "gear_down");
        assertEquals(2, car.getGear());

        // Automatic: it shifts up by itself; ERS mode and boost reach the server car.
        Track.press(host, "toggle_transmission");
        Track.press(host, "toggle_ers");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Telemetry goes to standard error, so it is captured here; the finally restores
        // System.err and releases the ERS key even if ticking throws.
        System.setErr(new PrintStream(log, true));
        try {
            host.key("activate_ers", true);
            host.tick(40);
        } finally {
            System.setErr(err);
            host.key("activate_ers", false);
        }
        assertTrue(log.toString().contains("[Formula TLM]"));
        assertEquals(1, car.getErsMode());
        assertTrue(car.isBoostActive());
        assertTrue(car.getGear() >= 3, "auto upshifts");
        // The client copy may run up to a tick ahead; a 3-block tolerance allows for it.
        assertEquals(car.m_20189_(), copy.m_20189_(), 3.0, "the client car is at most a tick ahead");

        host.key("key.right", true);
        host.tick(15);
        host.key("key.right", false);
        assertTrue(car.m_146908_() > 10 && car.m_20185_() < -1, "steering right turns toward -x when heading +z");

        host.key("key.forward", false);
        float speed = car.getSpeedMs();
        host.key("key.back", true);
        host.tick(10);
        host.key("key.back", false);
        // Ten ticks on the brake must cut the speed by more than 10 m/s.
        assertTrue(car.getSpeedMs() < speed - 10, "braking");

        host.sneak(true);
        host.tick(1);
        host.sneak(false);
        assertNull(host.player.m_20202_());
        // Three ticks let the car settle after the driver leaves; over the next ten ticks its z
        // must not change at all.
        host.tick(3);
        double z = car.m_20189_();
        host.tick(10);
        assertEquals(z, car.m_20189_(), "parked");
        assertEquals(z, copy.m_20189_(), 1e-4, "the client copy follows the parked car");

        host.sneak(true);
        // Sneak-use removes the car, and one tick later the client level has no entity with its
        // id.
        host.useEntity(car);
        host.sneak(false);
        host.tick(1);
        assertTrue(car.m_213877_(), "sneak-use removes the car");
        assertNull(host.clientLevel.m_6815_(car.m_19879_()));
    }

    @Test
    void carComesBackAfterReopen() {
        String[] markers = {"lap_timer_block", "sector_1_block", "sector_2_block", "sector_3_block"};
        for (int i = 0; i < 4; i++) {
            // Lap timer and the three sector markers at z 10, 20, 30 and 40, one below the path.
            host.setBlock(new BlockPos(-40, -1, 10 + 10 * i), markers[i]);
        }
        FormulaCarEntity car = Track.car(host, -40, 0, "car_mclaren");
        host.useEntity(car);
        for (int z = 0; z <= 100; z++) { // a lap and a half, a block a tick
            // z % 50 runs 0 to 49 twice, then 0, so the car passes the lap timer at z 10.5 on
            // steps 10 and 60, timing one full lap between them.
            car.m_6034_(-39.5, 0, z % 50 + 0.5);
            host.tick(1);
        }
        // Arbitrary setup values; the check after reopening compares the whole setup by equality.
        CarSetup setup = new CarSetup(7.0, 44.0, 18.0, 55.0, 2, 3.0);
        car.setCarSetup(setup);
        car.addPenaltyTicks(100);
        long best = car.getLapTimerBestElapsedTicks();
        assertTrue(best > 0, "a timed lap");

        // Reopening saves and loads the world; the nearest entity is the reloaded car, matched by
        // its UUID.
        host.reopen();
        FormulaCarEntity loaded = (FormulaCarEntity) host.nearestEntity();
        assertEquals(car.m_20148_(), loaded.m_20148_());
        // The skin comes from the car_mclaren item the car was placed with.
        assertEquals(CarSkin.MCLAREN, loaded.getSkin());
        assertEquals(TireCompound.SOFT, loaded.getWheelCompound(3));
        assertEquals(setup, loaded.getCarSetup());
        assertEquals(best, loaded.getLapTimerBestElapsedTicks());
        assertEquals(car.getCurrentLapSectorTicks(1), loaded.getCurrentLapSectorTicks(1));
        assertEquals(100, loaded.getPenaltyTicks());
    }
}
