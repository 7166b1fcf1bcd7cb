// Plain stand-in of the host's API for this mod: VertexConsumer.
package com.mojang.blaze3d.vertex;

/**
 * Receives what is drawn. No vertices are built here: a renderer only reports each model bone it
 * draws, so the host can read what a frame contained.
 */
public interface VertexConsumer {
    /** Called once for each visible bone drawn into this buffer. */
    void drawBone(String boneName);
}
