// Plain stand-in of the host's API for this mod: PoseStack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A stack of transform matrices; push copies the top, pop restores the previous one. */
public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Matrix4f());
    }

    /** Push. */
    public void m_85836_() {
        stack.push(new Matrix4f(stack.peek()));
    }

    /** Pop. */
    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("PoseStack popped more often than pushed");
        }
        stack.pop();
    }

    /** Scale. */
    public void m_85841_(float x, float y, float z) {
        stack.peek().scale(x, y, z);
    }

    /** Translate. */
    public void m_252880_(float x, float y, float z) {
        stack.peek().translate(x, y, z);
    }

    /** Multiply by a rotation. */
    public void m_252781_(Quaternionf rotation) {
        stack.peek().rotate(rotation);
    }

    /** Where the current transform takes a point. */
    public Vector3f transform(float x, float y, float z) {
        return stack.peek().transformPosition(new Vector3f(x, y, z));
    }
}
