/*
 * Checks through a booted Host that a car item does nothing when used in the air. Used on a block
 * face, it places a car beside that face, with the player's yaw and the item's skin, and the
 * client's copy of the car also has that skin. Creative mode then places a second car without
 * using up the stack, while survival use takes one item from the stack for each car placed.
 */
package com.welberio.formula_mc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J4: placing a car from its item. */
class CarPlaceTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
    }

    @Test
    void carItemPlacesItsCarBesideTheFace() {
        // The stack holds two cars: one for the first survival placement and one for the last, so
        // its count ends at zero.
        ItemStack stack = host.give("car_mclaren", 2);
        assertEquals(InteractionResult.PASS, host.useItem());
        assertNull(host.nearestEntity(), "used in the air: nothing");

        host.setBlock(new BlockPos(4, 0, 4), "minecraft:stone");
        host.look(90f, 30f);
        // The expected 5.5, 0.0, 4.5 below is the centre of the block just east of (4, 0, 4),
        // standing on its level.
        host.useOn(new BlockPos(4, 0, 4), Direction.EAST);
        FormulaCarEntity car = (FormulaCarEntity) host.nearestEntity();
        assertEquals(5.5, car.m_20185_());
        assertEquals(0.0, car.m_20186_());
        assertEquals(4.5, car.m_20189_());
        assertEquals(90f, car.m_146908_());
        assertEquals(CarSkin.MCLAREN, car.getSkin());
        assertEquals(CarSkin.MCLAREN, Track.copy(host, car).getSkin(), "the client sees the skin");
        assertEquals(1, stack.getCount());

        assertEquals(1, host.command("/gamemode creative"));
        assertEquals(List.of("Set own game mode to Creative Mode"), host.messages());
        // This placement is on the top face; only the stack count and the number of cars are
        // checked, not where it lands.
        host.useOn(new BlockPos(4, 0, 4), Direction.UP);
        assertEquals(1, stack.getCount(), "creative keeps the item");
        assertEquals(2, host.level.getAllEntities().stream().filter(FormulaCarEntity.class::isInstance).count());
        host.command("/gamemode survival");
        host.useOn(new BlockPos(4, 0, 4), Direction.UP);
        assertEquals(0, stack.getCount());
    }
}
