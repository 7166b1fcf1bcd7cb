// Plain stand-in of the host's API for this mod: Mirror.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A reflection: LEFT_RIGHT flips north and south, FRONT_BACK flips east and west. */
public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The rotation that turns a facing into its mirror image. */
    public Rotation m_54846_(Direction direction) {
        boolean flipped = switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST;
            case NONE -> false;
        };
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
