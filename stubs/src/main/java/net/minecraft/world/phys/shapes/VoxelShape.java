// Plain stand-in of the host's API for this mod: VoxelShape.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.phys.AABB;

/**
 * A block-local shape, kept as the list of boxes it was built from (a union). Made through
 * {@link Shapes}.
 */
public abstract class VoxelShape {
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes) {
            if (box.getXsize() > 0 && box.getYsize() > 0 && box.getZsize() > 0) {
                kept.add(box);
            }
        }
        this.boxes = Collections.unmodifiableList(kept);
    }

    /** True when the shape holds no box with volume. */
    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** The boxes of the shape, in block-local coordinates. */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** Calls the consumer with the bounds of every box. */
    public void m_83286_(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
        }
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
