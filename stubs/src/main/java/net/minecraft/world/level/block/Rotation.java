// Plain stand-in of the host's API for this mod: Rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A turn about the vertical axis, in quarter turns clockwise seen from above. */
public enum Rotation {
    NONE(0),
    CLOCKWISE_180(2);

    private final int quarterTurns;

    Rotation(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /** The direction after this turn; up and down are unchanged. */
    public Direction m_55954_(Direction direction) {
        Direction result = direction;
        for (int i = 0; i < quarterTurns; i++) {
            result = switch (result) {
                case NORTH -> Direction.EAST;
                case EAST -> Direction.SOUTH;
                case SOUTH -> Direction.WEST;
                case WEST -> Direction.NORTH;
                default -> result;
            };
        }
        return result;
    }
}
