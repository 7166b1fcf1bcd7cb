// Plain stand-in of the host's API for this mod: Direction.
package net.minecraft.core;

import java.util.Locale;

/** The six block faces with their unit steps. */
public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** The opposite face. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    /** Horizontal facing from a yaw in degrees (0 = south, 90 = west). */
    public static Direction fromYaw(double yaw) {
        int index = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
        return switch (index) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** By lower-case name, or null. */
    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.getName().equals(name == null ? null : name.toLowerCase(Locale.ROOT))) {
                return d;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
