// Plain stand-in of the host's API for this mod: DirectionProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/** A property whose values are directions. */
public class DirectionProperty extends Property<Direction> {

    public DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }
}
