/*
 * Client screen that edits a car's setup locally and sends it to the server only when Apply is
 * pressed. Preset, reset and per-row minus/plus buttons replace the held CarSetup and then rebuild
 * every widget. The render pass draws labels and formatted values each frame from that same field.
 * A "?" button opens a help dialog that is painted by hand rather than built from widgets. While
 * it is open, clicks and Escape are intercepted so that only its OK area or Escape closes it.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundCarSetupPacket;
import com.welberio.formula_mc.physics.CarSetup;

import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class CarSetupScreen extends Screen {
    private static final int PANEL = 0xE5A00D12;
    private static final int HELP_PANEL = 0xFF0A0D12;
    private static final int RED = 0xFFE10600;
    private static final int MUTED = 0xFF8A8F98;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int YELLOW = 0xFFFFD400;

    private static final int PANEL_W = 360;
    private static final int PANEL_H = 238;

    private static final int HELP_W = 320;
    private static final int HELP_H = 132;
    private static final int HELP_OK_W = 58;
    private static final int HELP_OK_H = 20;
    /**
     * Vertical spacing between setup rows. With six rows the last one starts 110 pixels below the
     * first, and its buttons still end above the Apply and Reset buttons at the panel bottom.
     */
    private static final int ROW_H = 22;

    private final int carId;
    private final BlockPos toolCabinetPos;
    private final Component carName;

    private CarSetup setup;
    /**
     * Null while no help dialog is open. Otherwise it holds the full translation key of the help
     * text, formed as the row label key plus ".help".
     */
    private String helpKey;

    public CarSetupScreen(int carId, BlockPos toolCabinetPos, CarSetup setup, Component carName) {
        super(Component.m_237115_("screen.formula_mc.car_setup"));
        this.carId = carId;
        this.toolCabinetPos = toolCabinetPos.m_7949_();
        // A missing setup falls back to the balanced preset and a missing car name to a translated
        // placeholder, so rendering never reads null here.
        this.setup = setup == null ? CarSetup.balanced() : setup;
        this.carName = carName == null ? Component.m_237115_("screen.formula_mc.car_setup.unknown_car") : carName;
    }

    public static void open(int carId, BlockPos toolCabinetPos, CarSetup setup, Component carName) {
        Minecraft.m_91087_().m_91152_(new CarSetupScreen(carId, toolCabinetPos, setup, carName));
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; on a 480 by 270 screen it starts at x=60, y=16.
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        int presetY = y + 46;
        // Three 108-wide buttons at offsets 12, 126 and 240 leave 6-pixel gaps and a 12-pixel
        // right margin inside the 360-wide panel.
        int presetW = 108;
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.car_setup.preset_corners"), ignored -> setSetup(CarSetup.CORNERS))
                .m_252987_(x + 12, presetY, presetW, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.car_setup.preset_straights"), ignored -> setSetup(CarSetup.STRAIGHTS))
                .m_252987_(x + 126, presetY, presetW, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.car_setup.preset_balanced"), ignored -> setSetup(CarSetup.BALANCED))
                .m_252987_(x + 240, presetY, presetW, 20)
                .m_253136_());

        // Must equal the y+72 base used when drawing rows, so each row's buttons sit on its shaded
        // strip.
        int rowY = y + 72;
        // Each row pairs a field with its step size: downforce, steering lock, gear ratio and rear
        // stability move by 1, while aero balance and brake bias move by 0.5.
        addRow(x, rowY, 0, "screen.formula_mc.car_setup.downforce", value(setup.downforce(), 0), () -> adjustDownforce(-1.0), () -> adjustDownforce(1.0));
        addRow(x, rowY, 1, "screen.formula_mc.car_setup.aero_balance", percent(setup.aeroBalance()), () -> adjustAeroBalance(-0.5), () -> adjustAeroBalance(0.5));
        addRow(x, rowY, 2, "screen.formula_mc.car_setup.steering_lock", degrees(setup.steeringLock()), () -> adjustSteeringLock(-1.0), () -> adjustSteeringLock(1.0));
        addRow(x, rowY, 3, "screen.formula_mc.car_setup.brake_bias", percent(setup.brakeBias()), () -> adjustBrakeBias(-0.5), () -> adjustBrakeBias(0.5));
        addRow(x, rowY, 4, "screen.formula_mc.car_setup.gear_ratio", signed(setup.gearRatio()), () -> adjustGearRatio(-1), () -> adjustGearRatio(1));
        addRow(x, rowY, 5, "screen.formula_mc.car_setup.rear_stability", value(setup.rearStability(), 0), () -> adjustRearStability(-1.0), () -> adjustRearStability(1.0));

        // Apply sends the current setup and closes the screen. Reset only replaces the local setup
        // with a new balanced one, so nothing reaches the server until Apply is pressed.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.car_setup.apply"), ignored -> apply())
                .m_252987_(x + 92, y + PANEL_H - 31, 82, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.car_setup.reset"), ignored -> setSetup(CarSetup.balanced()))
                .m_252987_(x + 182, y + PANEL_H - 31, 82, 20)
                .m_253136_());
    }

    /**
     * The row index sets the y position. The "?", minus and plus buttons sit at offsets 184, 210
     * and 322, leaving the gap from 234 to 322 for the value drawn during rendering.
     */
    private void addRow(int panelX, int baseY, int index, String labelKey, String value, Runnable minus, Runnable plus) {
        int y = baseY + index * ROW_H;
        this.m_142416_(Button.m_253074_(Component.m_237113_("-"), ignored -> {
            minus.run();
            // Clears and re-creates every widget after the change; the new value itself shows up
            // on the next render.
            rebuild();
        }).m_252987_(panelX + 210, y - 3, 24, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("+"), ignored -> {
            plus.run();
            rebuild();
        }).m_252987_(panelX + 322, y - 3, 24, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("?"), ignored -> {
            // Opening help only records the key; rendering and input handling switch to dialog
            // mode as soon as it is non-null.
            helpKey = labelKey + ".help";
            rebuild();
        }).m_252987_(panelX + 184, y - 3, 18, 18).m_253136_());
    }

    private void apply() {
        // Sends the setup as edited here, together with the car id and cabinet position given at
        // construction.
        ModNetwork.CHANNEL.sendToServer(new ServerboundCarSetupPacket(carId, toolCabinetPos, setup));
        m_7379_();
    }

    private void setSetup(CarSetup setup) {
        this.setup = setup;
        rebuild();
    }

    private void rebuild() {
        // Removes all current widgets before building them again, so repeated rebuilds do not
        // stack duplicate buttons.
        m_169413_();
        m_7856_();
    }

    private void adjustDownforce(double delta) {
        // Builds a new CarSetup with only downforce changed. The other five adjust methods follow
        // the same pattern for their own field.
        setup = new CarSetup(setup.downforce() + delta, setup.aeroBalance(), setup.steeringLock(), setup.brakeBias(), setup.gearRatio(), setup.rearStability());
    }

    private void adjustAeroBalance(double delta) {
        setup = new CarSetup(setup.downforce(), setup.aeroBalance() + delta, setup.steeringLock(), setup.brakeBias(), setup.gearRatio(), setup.rearStability());
    }

    private void adjustSteeringLock(double delta) {
        setup = new CarSetup(setup.downforce(), setup.aeroBalance(), setup.steeringLock() + delta, setup.brakeBias(), setup.gearRatio(), setup.rearStability());
    }

    private void adjustBrakeBias(double delta) {
        setup = new CarSetup(setup.downforce(), setup.aeroBalance(), setup.steeringLock(), setup.brakeBias() + delta, setup.gearRatio(), setup.rearStability());
    }

    private void adjustGearRatio(int delta) {
        // Gear ratio moves in integer steps and is shown with an explicit sign.
        setup = new CarSetup(setup.downforce(), setup.aeroBalance(), setup.steeringLock(), setup.brakeBias(), setup.gearRatio() + delta, setup.rearStability());
    }

    private void adjustRearStability(double delta) {
        setup = new CarSetup(setup.downforce(), setup.aeroBalance(), setup.steeringLock(), setup.brakeBias(), setup.gearRatio(), setup.rearStability() + delta);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, then a drop shadow offset by 4 and 5 pixels, then the
        // panel, then a 4-pixel accent strip along the top edge.
        this.m_280273_(guiGraphics);
        int x = (f_96543_ - PANEL_W) / 2;
        int y = (f_96544_ - PANEL_H) / 2;
        guiGraphics.m_280509_(x + 4, y + 5, x + PANEL_W + 4, y + PANEL_H + 5, 0x78000000);
        guiGraphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, PANEL);
        guiGraphics.m_280509_(x, y, x + PANEL_W, y + 4, RED);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 9, WHITE);
        Component target = Component.m_237110_("screen.formula_mc.car_setup.target", carName);
        // Trims the target line to 336 pixels, the panel width less 12-pixel margins on both
        // sides, so long car names stay inside the panel.
        String targetText = f_96547_.m_92834_(target.getString(), PANEL_W - 24);
        guiGraphics.m_280137_(f_96547_, targetText, f_96543_ / 2, y + 21, YELLOW);
        guiGraphics.m_280614_(f_96547_, Component.m_237115_("screen.formula_mc.car_setup.presets"), x + 12, y + 34, MUTED, false);

        drawRow(guiGraphics, x, y + 72, 0, "screen.formula_mc.car_setup.downforce", value(setup.downforce(), 0));
        drawRow(guiGraphics, x, y + 72, 1, "screen.formula_mc.car_setup.aero_balance", percent(setup.aeroBalance()));
        drawRow(guiGraphics, x, y + 72, 2, "screen.formula_mc.car_setup.steering_lock", degrees(setup.steeringLock()));
        drawRow(guiGraphics, x, y + 72, 3, "screen.formula_mc.car_setup.brake_bias", percent(setup.brakeBias()));
        drawRow(guiGraphics, x, y + 72, 4, "screen.formula_mc.car_setup.gear_ratio", signed(setup.gearRatio()));
        drawRow(guiGraphics, x, y + 72, 5, "screen.formula_mc.car_setup.rear_stability", value(setup.rearStability(), 0));

        // While help is open the parent render is skipped, so the widgets are not drawn. They
        // still exist, and the click handler guards against them.
        if (helpKey != null) {
            renderHelpDialog(guiGraphics);
        } else {
            super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawRow(GuiGraphics guiGraphics, int panelX, int baseY, int index, String labelKey, String value) {
        int y = baseY + index * ROW_H;
        // Alternates strip shading by row parity; rows 0, 2 and 4 get the darker fill.
        guiGraphics.m_280509_(panelX + 12, y - 4, panelX + PANEL_W - 12, y + 15, index % 2 == 0 ? 0x44000000 : 0x2A000000);
        guiGraphics.m_280614_(f_96547_, Component.m_237115_(labelKey), panelX + 20, y + 1, WHITE, false);
        // Centred at offset 278, the midpoint between the minus button's right edge at 234 and the
        // plus button's left edge at 322.
        guiGraphics.m_280137_(f_96547_, value, panelX + 278, y + 1, YELLOW);
    }

    private void renderHelpDialog(GuiGraphics guiGraphics) {
        int w = HELP_W;
        int h = HELP_H;
        int x = (f_96543_ - w) / 2;
        int y = (f_96544_ - h) / 2;
        // Pushes the pose and lifts drawing 300 units in z so the dialog covers everything drawn
        // earlier. The pop at the end of this method must stay paired with this push.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        // Dims the whole screen before drawing the dialog box.
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xCC000000);
        guiGraphics.m_280509_(x + 3, y + 4, x + w + 3, y + h + 4, 0xB0000000);
        guiGraphics.m_280509_(x, y, x + w, y + h, HELP_PANEL);
        guiGraphics.m_280509_(x, y, x + w, y + 3, RED);
        // Recovers the label key by dropping the five-character ".help" suffix. For example,
        // "screen.formula_mc.car_setup.downforce.help" becomes
        // "screen.formula_mc.car_setup.downforce".
        String labelKey = helpKey.substring(0, helpKey.length() - ".help".length());
        guiGraphics.m_280614_(f_96547_, Component.m_237115_(labelKey), x + 12, y + 12, YELLOW, false);
        // Wraps the help text to 296 pixels, the dialog width less 12-pixel margins.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237115_(helpKey), w - 24);
        int textY = y + 31;
        // Draws at most six wrapped lines, 11 pixels apart, and drops any further lines. The sixth
        // line starts at y+86, above the OK button at y+104.
        for (int i = 0; i < Math.min(lines.size(), 6); i++) {
            guiGraphics.m_280649_(f_96547_, lines.get(i), x + 12, textY + i * 11, WHITE, false);
        }

        // The OK button is only drawn here. Its rectangle comes from the same helpers the click
        // handler tests, so both must change together.
        int okX = helpOkX();
        int okY = helpOkY();
        guiGraphics.m_280509_(okX, okY, okX + HELP_OK_W, okY + HELP_OK_H, 0xFF2B313A);
        guiGraphics.m_280509_(okX, okY, okX + HELP_OK_W, okY + 2, RED);
        // The label is centred on the screen middle, which is also the centre of the OK rectangle
        // because that rectangle is centred horizontally.
        guiGraphics.m_280653_(f_96547_, Component.m_237113_("OK"), f_96543_ / 2, okY + 6, WHITE);
        guiGraphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While help is open every click is consumed, so hidden widgets cannot be pressed. Only a
        // click inside the OK rectangle, edges included, closes the dialog.
        if (helpKey != null) {
            int okX = helpOkX();
            int okY = helpOkY();
            if (mouseX >= okX && mouseX <= okX + HELP_OK_W && mouseY >= okY && mouseY <= okY + HELP_OK_H) {
                helpKey = null;
                rebuild();
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes only the help dialog. With no dialog open, Escape falls through to the
        // default key handling.
        if (helpKey != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            helpKey = null;
            rebuild();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    private int helpOkX() {
        return (f_96543_ - HELP_OK_W) / 2;
    }

    private int helpOkY() {
        // Places OK 28 pixels above the dialog's bottom edge, which is 104 below its top. On a
        // 270-high screen the dialog top is 69 and OK sits at 173.
        return (f_96544_ - HELP_H) / 2 + HELP_H - 28;
    }

    private static String value(double value, int decimals) {
        // Locale.ROOT keeps a dot as the decimal separator; with zero decimals, 12.6 formats as
        // "13".
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private static String percent(double value) {
        // Gives one decimal plus a literal percent sign; for example, 52.5 becomes "52.5%".
        return String.format(Locale.ROOT, "%.1f%%", value);
    }

    private static String degrees(double value) {
        // Rounds to whole degrees with a "deg" suffix; for example, 24.4 becomes "24deg".
        return String.format(Locale.ROOT, "%.0fdeg", value);
    }

    private static String signed(int value) {
        // Positive values get a plus sign, while zero and negatives print as they are: 2 gives
        // "+2", 0 gives "0" and -1 gives "-1".
        return value > 0 ? "+" + value : String.valueOf(value);
    }
}
