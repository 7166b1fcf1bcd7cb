// Plain stand-in of the host's API for this mod: MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Hands out a buffer for each render type. */
public interface MultiBufferSource {
    /** Buffer to draw into with the given render type. */
    VertexConsumer m_6299_(RenderType renderType);

    /**
     * A buffer source that keeps one {@link Draw} per requested buffer, with the bones drawn
     * into it, so the host can read what a frame drew.
     */
    class Recorder implements MultiBufferSource {
        private final List<Draw> draws = new ArrayList<>();

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            Draw draw = new Draw(renderType, new ArrayList<>());
            draws.add(draw);
            return draw.bones::add;
        }

        public List<Draw> getDraws() {
            return Collections.unmodifiableList(draws);
        }

        public void clear() {
            draws.clear();
        }
    }

    /** One requested buffer: its render type and the bone names drawn into it, in order. */
    record Draw(RenderType renderType, List<String> bones) {
    }
}
