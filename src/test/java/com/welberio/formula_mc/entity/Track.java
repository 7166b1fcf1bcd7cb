package com.welberio.formula_mc.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import standin.Host;

/** Test set-up done by the player's actions: a track floor, and a car placed and fitted with tyres. */
public final class Track {
    private Track() {
    }

    /** Track blocks at y = -1 over x0..x1, z0..z1. */
    static void floor(Host host, int x0, int x1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                host.setBlock(new BlockPos(x, -1, z), "formula_mc:track_block");
            }
        }
    }

    static FormulaCarEntity car(Host host, int x, int z) {
        return car(host, x, z, "car_ferrari");
    }

    /** The player stands at (x, z), places a car (that item) there and fits four soft tyres (a new car sits on bricks). */
    static FormulaCarEntity car(Host host, int x, int z, String item) {
        host.player.m_6034_(x + 0.5, 0, z + 0.5);
        host.give(item, 1);
        host.useOn(new BlockPos(x, -1, z), Direction.UP);
        FormulaCarEntity car = (FormulaCarEntity) host.nearestEntity();
        host.give("formula_tire_soft", 4);
        for (int i = 0; i < 4; i++) {
            host.useEntity(car);
        }
        return car;
    }

    /** The client's copy of an entity. */
    static FormulaCarEntity copy(Host host, FormulaCarEntity car) {
        return (FormulaCarEntity) host.clientLevel.m_6815_(car.m_19879_());
    }

    /** Presses a key mapping for one tick. */
    public static void press(Host host, String key) {
        host.key(key, true);
        host.tick(1);
        host.key(key, false);
    }
}
