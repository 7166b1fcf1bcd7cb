// Plain stand-in of the host's API for this mod: Button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A clickable button with a label and a rectangle. */
public class Button {
    /** Whether the button reacts to clicks. */
    public boolean f_93623_ = true;
    /** Whether the button is drawn and clickable. */
    public boolean visible = true;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    private final OnPress onPress;
    private int presses;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    /** Starts building a button with a label and an action. */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Runs the button's action. */
    public void onPress() {
        presses++;
        onPress.onPress(this);
    }

    /** How often the button was pressed, so the host can tell whether a click reached it. */
    public int getPresses() {
        return presses;
    }

    /** Whether the point lies on the button. */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Draws the button: its label, centred. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft != null ? minecraft.f_91062_ : new Font();
        int color = f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0;
        graphics.m_280653_(font, message, x + width / 2, y + (height - 8) / 2, color);
    }

    public Component getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Button[" + (message == null ? "" : message.getString()) + "]";
    }

    /** What a button does when pressed. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a button. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Sets position and size. */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** Makes the button. */
        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
