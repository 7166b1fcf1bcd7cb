// Plain stand-in of the host's API for this mod: GuiGraphics.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Vector3f;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws the GUI. No pixels are made: every text it is asked to draw is recorded (with its
 * on-screen position after the pose transform), so the host can read what was shown; fills,
 * images and scissors do nothing.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();

    /** The pose applied to everything drawn. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** Fill a rectangle: nothing to record. */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** Draw a string; returns the x just past it. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        record(text, x, y, color);
        return x + font.m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** Draw a component; returns the x just past it. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : m_280056_(font, text.getString(), x, y, color, dropShadow);
    }

    /** Draw a line from a split component; returns the x just past it. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : m_280056_(font, text.getText(), x, y, color, dropShadow);
    }

    /** Draw a string centred on x, with a shadow. */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        if (text != null) {
            m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
        }
    }

    /** Draw a component centred on x, with a shadow. */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        if (text != null) {
            m_280137_(font, text.getString(), centerX, y, color);
        }
    }

    /** Draw a tooltip of several lines next to the mouse; each line is recorded. */
    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            m_280614_(font, line, mouseX + 12, y, 0xFFFFFFFF, true);
            y += font.lineHeight + 1;
        }
    }

    /** Blit part of a texture: nothing to record. */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    /** Blit a texture region scaled into a rectangle: nothing to record. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    /** Limit drawing to a rectangle: nothing to record. */
    public void m_280588_(int minX, int minY, int maxX, int maxY) {
    }

    /** End the limit of {@link #m_280588_}. */
    public void m_280618_() {
    }

    private void record(String text, int x, int y, int color) {
        Vector3f at = pose.transform(x, y, 0.0F);
        texts.add(new DrawnText(text, Math.round(at.x), color));
    }

    /** Every text drawn so far, in order. */
    public List<DrawnText> getTexts() {
        return Collections.unmodifiableList(texts);
    }

    /** Just the strings drawn so far, in order. */
    public List<String> getStrings() {
        List<String> strings = new ArrayList<>(texts.size());
        for (DrawnText text : texts) {
            strings.add(text.text());
        }
        return strings;
    }

    /** One drawn text: its string, on-screen x and colour. */
    public record DrawnText(String text, int x, int color) {
    }
}
