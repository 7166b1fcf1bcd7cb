// Plain stand-in of the host's API for this mod: Axis.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that turns an angle into a quaternion. */
@FunctionalInterface
public interface Axis {
    /** Positive X. */
    Axis f_252529_ = radians -> new Quaternionf().rotationX(radians);
    /** Positive Y. */
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);
    /** Positive Z. */
    Axis f_252403_ = radians -> new Quaternionf().rotationZ(radians);

    /** Rotation by an angle in radians. */
    Quaternionf rotation(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
