// Plain stand-in of the host's API for this mod: Shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Makers of {@link VoxelShape}s. */
public final class Shapes {
    private static final VoxelShape EMPTY = of(List.of());
    private static final VoxelShape BLOCK = of(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    /** Receives the bounds of one box. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    /** The empty shape. */
    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    /** The full unit cube. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** A single box, in block units (0..1). */
    public static VoxelShape m_83048_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return of(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** Union of two shapes. */
    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        List<AABB> all = new ArrayList<>(first.m_83299_());
        all.addAll(second.m_83299_());
        return of(all);
    }

    /** Union of several shapes. */
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.m_83299_());
        for (VoxelShape shape : others) {
            all.addAll(shape.m_83299_());
        }
        return of(all);
    }

    static VoxelShape of(List<AABB> boxes) {
        return new BoxListShape(boxes);
    }

    private static final class BoxListShape extends VoxelShape {
        BoxListShape(List<AABB> boxes) {
            super(boxes);
        }
    }
}
