/*
 * Drives cars on a flat floor into a two-block wall, into a parked car and into a player, and
 * checks where they stop and what the struck side suffers. One Host and floor from boot() are
 * shared; the three scenes use separate x positions (-10, 10 and 0) so they do not meet. Each
 * check on the server car can also be made on its client copy through Track.copy.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J6: a driven car against a wall, another car and a living entity. */
class CarCollisionTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        Track.floor(host, -15, 15, -5, 60);
    }

    /** Gets in, drives straight on for that many ticks, and gets out. */
    private static void drive(FormulaCarEntity car, int ticks) {
        // Using the car seats the player; sneaking for one tick afterwards gets them out, so the
        // next scene starts on foot.
        host.useEntity(car);
        host.key("key.forward", true);
        host.tick(ticks);
        host.key("key.forward", false);
        host.sneak(true);
        host.tick(1);
        host.sneak(false);
    }

    @Test
    void wallCarAndBystander() {
        // Two blocks high: a single block is a kerb the car steps onto.
        for (int x = -13; x <= -7; x++) {
            host.setBlock(new BlockPos(x, 0, 30), "minecraft:stone");
            host.setBlock(new BlockPos(x, 1, 30), "minecraft:stone");
        }
        FormulaCarEntity walled = Track.car(host, -10, 0);
        drive(walled, 60);
        // The wall is at z 30, so the car's centre stops at 30 - 4.73 = 25.27, within 0.05.
        assertEquals(30 - 4.73, walled.m_20189_(), 0.05, "the hull's nose (4.73 ahead) stops at the wall");
        assertEquals(walled.m_20189_(), Track.copy(host, walled).m_20189_(), 0.05, "on the client too");

        FormulaCarEntity parked = Track.car(host, 10, 30);
        FormulaCarEntity car = Track.car(host, 10, 0);
        drive(car, 40);
        assertTrue(parked.m_20189_() > 31, "the struck car is pushed on");
        // The two centres stay more than 9.4 apart after the hit.
        assertTrue(parked.m_20189_() - car.m_20189_() > 9.4, "hull against hull, not through");

        ServerPlayer bob = host.join("Bob", 0, new Vec3(0.5, 0, 25.5));
        drive(Track.car(host, 0, 0), 40);
        // Health below 20 but above 0: hit at least once but not killed over 40 ticks of contact.
        assertTrue(bob.getHealth() > 0 && bob.getHealth() < 20, "hurt, with a pause between hits");
        assertTrue(bob.m_20184_().f_82481_ > 0 && bob.m_20184_().f_82480_ > 0, "pushed ahead and up");
    }
}
