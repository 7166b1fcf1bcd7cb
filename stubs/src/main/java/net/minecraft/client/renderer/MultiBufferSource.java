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
     * A buffer source that keeps one {@link Draw} per requested buffer, with what is being drawn
     * (set by the host before each entity or armour piece) and the bones drawn into it, so the host
     * can read what a frame drew.
     */
    class Recorder implements MultiBufferSource {
        private final List<Draw> draws = new ArrayList<>();
        private String subject = "";

        /** What the next buffers are requested for: an entity or a worn armour piece. */
        public void setSubject(String subject) {
            this.subject = subject;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            Draw draw = new Draw(subject, renderType, new ArrayList<>());
            draws.add(draw);
            return draw.bones::add;
        }

        public List<Draw> getDraws() {
            return Collections.unmodifiableList(draws);
        }
    }

    /** One requested buffer: what it was for, its render type and the bone names drawn into it, in order. */
    record Draw(String subject, RenderType renderType, List<String> bones) {
    }
}
