// Plain stand-in of the host's API for this mod: Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A GUI screen. It keeps the buttons it adds, draws them in its render, and sends a click to the
 * first visible, active button under the mouse. The host finds a button by its label with
 * {@link #findButton(String, int)} and clicks its centre through the screen's own mouse-click handling.
 */
public abstract class Screen {
    /** Escape. */
    public static final int KEY_ESCAPE = 256;

    /** Title. */
    protected final Component f_96539_;
    /** The client that shows the screen. */
    protected Minecraft f_96541_;
    /** Font. */
    protected Font f_96547_;
    /** Width in GUI pixels. */
    public int f_96543_;
    /** Height in GUI pixels. */
    public int f_96544_;

    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Sets the client and size, drops old buttons and runs the screen's own init. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** The screen's own init: add buttons here. */
    protected void m_7856_() {
    }

    /** Called once per client tick while shown. */
    public void m_86600_() {
    }

    /** Called when the screen stops being shown. */
    public void m_7861_() {
    }

    /** Whether the game pauses while this screen is shown. */
    public boolean m_7043_() {
        return true;
    }

    /** Whether Escape closes the screen. */
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** Closes the screen. */
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /** Draws the buttons. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Button button : new ArrayList<>(buttons)) {
            button.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the dimmed background: nothing to record. */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** Adds a button that is drawn and clicked. */
    protected <T extends Button> T m_142416_(T button) {
        buttons.add(button);
        return button;
    }

    /** Removes every button. */
    protected void m_169413_() {
        buttons.clear();
    }

    /** A mouse click: presses the first visible, active button under the mouse. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (Button candidate : new ArrayList<>(buttons)) {
            if (candidate.isMouseOver(mouseX, mouseY)) {
                if (!candidate.f_93623_) {
                    return false;
                }
                candidate.onPress();
                return true;
            }
        }
        return false;
    }

    /** A key press: Escape closes the screen when it allows that. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** A mouse wheel turn: nothing by default. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** The labels of the visible buttons, in order. */
    public List<String> getButtonLabels() {
        List<String> labels = new ArrayList<>();
        for (Button button : buttons) {
            if (button.visible) {
                labels.add(label(button));
            }
        }
        return labels;
    }

    /**
     * The nth (from 1) visible button with this label, or null. Exact matches win; otherwise labels
     * whose marker prefix ("> " or "v ") is dropped, then case-insensitive matches.
     */
    public Button findButton(String label, int n) {
        List<Predicate<String>> matches = List.of(label::equals, text -> stripMarker(text).equals(label),
                text -> stripMarker(text).equalsIgnoreCase(label));
        for (Predicate<String> match : matches) {
            List<Button> found = buttons.stream().filter(button -> button.visible && match.test(label(button))).toList();
            if (!found.isEmpty()) {
                return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
            }
        }
        return null;
    }

    private static String label(Button button) {
        return button.getMessage() == null ? "" : button.getMessage().getString();
    }

    private static String stripMarker(String label) {
        if (label.startsWith("> ") || label.startsWith("v ")) {
            return label.substring(2);
        }
        return label;
    }
}
