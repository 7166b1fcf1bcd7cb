/*
 * Draws the racing HUD overlay each frame, using static client-side state (race control, lap
 * timer, race start, steward notice, leaderboard) and the car the player rides. render draws the
 * leaderboard and steward notice first, for any player. It then returns unless the vehicle is a
 * FormulaCarEntity; otherwise it adds the flag, start overlay, lap timer, sector times, lap
 * summary, tire panel and cockpit gauge. The centred boxes near the top stack vertically, and
 * renderRaceStartOverlay, renderStewardNotice and leaderboardTopY each recompute the offsets from
 * the same state, so changing one box's height or condition means updating the others. Times
 * arrive as ticks and are formatted at 50 ms per tick.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.network.ClientboundLapLeaderboardPacket;
import com.welberio.formula_mc.physics.TireCompound;
import com.welberio.formula_mc.race.RaceSession;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class FormulaHud implements IGuiOverlay {
    /**
     * The constructor is private, so this is the only instance. It holds no instance fields and
     * reads everything from static state on each render.
     */
    public static final FormulaHud INSTANCE = new FormulaHud();

    /**
     * Colours are packed ARGB ints with alpha in the top byte, the same layout argb builds.
     */
    private static final int PANEL = 0xE0080B10;
    private static final int PANEL_SOFT = 0xC8121820;
    private static final int RED = 0xFFE10600;
    private static final int RED_DARK = 0xFF7A0806;
    private static final int BLACK = 0xFF050505;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int TEXT = 0xFFE7E7E7;
    private static final int MUTED = 0xFF8A8F98;
    private static final int LINE = 0x55FFFFFF;
    private static final int YELLOW = 0xFFFFD400;
    private static final int ORANGE = 0xFFFF9B00;
    private static final int CYAN = 0xFF00D7FF;
    private static final int GREEN = 0xFF34E05A;
    private static final int PURPLE = 0xFFD42BFF;

    private FormulaHud() {
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int width, int height) {
        // Nothing is drawn while minecraft.f_91074_ is null, because every later step, including
        // the vehicle check below, dereferences it.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        Font font = minecraft.f_91062_;
        // The leaderboard and steward notice come before the vehicle check, so they also appear
        // when the player is not in a car. Later calls paint over earlier ones wherever they
        // overlap.
        renderLapLeaderboard(guiGraphics, font, minecraft, width);
        renderStewardNotice(guiGraphics, font, minecraft, width);
        // The pattern binding supplies the car to the tire panel and the cockpit panel. Every
        // other panel after this point reads only static state.
        if (!(minecraft.f_91074_.m_20202_() instanceof FormulaCarEntity car)) {
            return;
        }

        renderRaceFlag(guiGraphics, font, minecraft, width);
        renderRaceStartOverlay(guiGraphics, font, minecraft, width);
        renderLapTimer(guiGraphics, font, minecraft, width);
        renderSectorTimes(guiGraphics, font, width);
        renderLapSummary(guiGraphics, font, height);
        renderTireWearHud(guiGraphics, font, car, width, height);
        renderCockpitPanel(guiGraphics, font, minecraft, car, width, height);
    }

    /**
     * Draws nothing without an active flag. The key "red" picks the red accent and a 112 px box;
     * any other flag key is shown as yellow in a 132 px box.
     */
    private static void renderRaceFlag(GuiGraphics guiGraphics, Font font, Minecraft minecraft, int width) {
        if (!ClientRaceControlState.hasActiveFlag()) {
            return;
        }

        boolean redFlag = "red".equals(ClientRaceControlState.flagKey());
        int accent = redFlag ? RED : YELLOW;
        int boxW = redFlag ? 112 : 132;
        int boxH = 22;
        // Centres the box. For example, on a 320 px wide screen a red flag gives boxX = (320 -
        // 112) / 2 = 104.
        int boxX = (width - boxW) / 2;
        // The top session panel starts at y 7 and is 32 px tall with a 3 px shadow, so y 44 clears
        // it; without that panel the flag sits at the top margin.
        int boxY = hasTopSessionPanel(minecraft) ? 44 : 7;
        String text = tr(redFlag ? "hud.formula_mc.flag.red" : "hud.formula_mc.flag.yellow");
        guiGraphics.m_280509_(boxX + 2, boxY + 3, boxX + boxW + 2, boxY + boxH + 3, 0x70000000);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xD805070A);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 2, accent);
        // blink switches the text between the accent colour and white, which makes the flag flash.
        int textColor = blink(minecraft) ? accent : WHITE;
        guiGraphics.m_280056_(font, text, boxX + (boxW - font.m_92895_(text)) / 2, boxY + 8, textColor, false);
    }

    private static void renderRaceStartOverlay(GuiGraphics guiGraphics, Font font, Minecraft minecraft, int width) {
        // Starts at the same top slot as the flag. The flag box is 22 px tall, so adding 30 leaves
        // an 8 px gap under it.
        int y = hasTopSessionPanel(minecraft) ? 44 : 7;
        if (ClientRaceControlState.hasActiveFlag()) {
            y += 30;
        }
        // The formation lap box is 36 px tall because it has a subtitle, and it pushes anything
        // drawn below it down by 42 px.
        if (shouldRenderFormationLap(minecraft)) {
            drawCenterStatus(guiGraphics, font, width, y, tr("hud.formula_mc.formation_lap"), tr("hud.formula_mc.maintain_position"), YELLOW);
            y += 42;
        }
        if (ClientRaceStartState.shouldRenderFalseStart(minecraft)) {
            // The seconds count is passed as a translation argument, so the language file decides
            // where the number goes.
            long secondsLeft = ClientRaceStartState.falseStartSecondsLeft(minecraft);
            drawCenterStatus(guiGraphics, font, width, y, tr("hud.formula_mc.false_start"), tr("hud.formula_mc.locked_seconds", secondsLeft), RED);
            return;
        }
        if (ClientRaceStartState.shouldRenderLights(minecraft)) {
            // Once the lights go out, the lamp panel is replaced by a green START box with no
            // subtitle.
            if (ClientRaceStartState.lightsOut(minecraft)) {
                drawCenterStatus(guiGraphics, font, width, y, tr("hud.formula_mc.start"), "", GREEN);
            } else {
                drawStartLights(guiGraphics, font, width, y, ClientRaceStartState.litLights(minecraft));
            }
            return;
        }
        // A finished race gets the checkered flag instead of a text box, and it is checked before
        // the generic finish case so races never show both.
        if (ClientLapTimerState.isFinishedRaceSession()) {
            drawCheckeredFlagStatus(guiGraphics, font, width, y);
            return;
        }
        // The plain finish box is only for sessions that are not races, such as practice or
        // qualifying.
        if (!ClientRaceControlState.isRace() && ClientLapTimerState.isFinishedSession()) {
            drawCenterStatus(guiGraphics, font, width, y, tr("hud.formula_mc.finish"), "", YELLOW);
        }
    }

    /**
     * Builds a 10 x 5 grid of 10 px cells, 100 x 50 px in total, centred horizontally at y. A cell
     * is white when row + col is even: cell (0,0) is white, (0,1) black, (1,0) black.
     */
    private static void drawCheckeredFlagStatus(GuiGraphics guiGraphics, Font font, int width, int y) {
        int cell = 10;
        int cols = 10;
        int rows = 5;
        int flagW = cols * cell;
        int flagH = rows * cell;
        int flagX = (width - flagW) / 2;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int color = ((row + col) & 1) == 0 ? WHITE : BLACK;
                int cx = flagX + col * cell;
                int cy = y + row * cell;
                guiGraphics.m_280509_(cx, cy, cx + cell, cy + cell, color);
            }
        }
    }

    private static void renderStewardNotice(GuiGraphics guiGraphics, Font font, Minecraft minecraft, int width) {
        if (!ClientStewardNoticeState.shouldRender(minecraft)) {
            return;
        }

        int y = hasTopSessionPanel(minecraft) ? 44 : 7;
        if (shouldRenderFormationLap(minecraft)) {
            y += 42;
        }
        if (ClientRaceControlState.hasActiveFlag()) {
            y += 30;
        }
        // This condition must list every branch of renderRaceStartOverlay that draws a box. Only
        // one slot is needed because the false-start and lights branches return, so at most one of
        // these boxes is drawn: 42px, or 50px for the checkered flag (5 rows of 10px).
        if (ClientRaceStartState.shouldRenderFalseStart(minecraft) || ClientRaceStartState.shouldRenderLights(minecraft)) {
            y += 42;
        } else if (ClientLapTimerState.isFinishedRaceSession()) {
            y += 50;
        } else if (!ClientRaceControlState.isRace() && ClientLapTimerState.isFinishedSession()) {
            y += 42;
        }
        drawCenterStatus(
                guiGraphics,
                font,
                width,
                y,
                tr(ClientStewardNoticeState.titleKey()),
                ClientStewardNoticeState.subtitleKey().isEmpty() ? "" : tr(ClientStewardNoticeState.subtitleKey()),
                ClientStewardNoticeState.accentColor()
        );
    }

    /**
     * The box width is the wider of the two texts plus 14 px of padding on each side, and never
     * less than 86. For example, a 60 px title with a 90 px subtitle gives 118 px. Height is 24
     * for a title only and 36 with a subtitle.
     */
    private static void drawCenterStatus(GuiGraphics guiGraphics, Font font, int width, int y, String title, String subtitle, int accent) {
        int titleW = font.m_92895_(title);
        int subW = subtitle.isEmpty() ? 0 : font.m_92895_(subtitle);
        int boxW = Math.max(86, Math.max(titleW, subW) + 28);
        int boxH = subtitle.isEmpty() ? 24 : 36;
        int x = (width - boxW) / 2;

        // The first rectangle is shifted by (2, 3) and drawn before the panel, so it shows as a
        // shadow below and to the right; the third one is the 2 px accent strip along the top
        // edge.
        guiGraphics.m_280509_(x + 2, y + 3, x + boxW + 2, y + boxH + 3, 0x70000000);
        guiGraphics.m_280509_(x, y, x + boxW, y + boxH, 0xD805070A);
        guiGraphics.m_280509_(x, y, x + boxW, y + 2, accent);
        guiGraphics.m_280056_(font, title, x + (boxW - titleW) / 2, y + 8, accent, false);
        if (!subtitle.isEmpty()) {
            guiGraphics.m_280056_(font, subtitle, x + (boxW - subW) / 2, y + 21, WHITE, false);
        }
    }

    /**
     * Five 18 px lamps with 8 px gaps span 130 px, so inside the 172 px panel they start at x +
     * 21.
     */
    private static void drawStartLights(GuiGraphics guiGraphics, Font font, int width, int y, int litLights) {
        int boxW = 172;
        int boxH = 42;
        int x = (width - boxW) / 2;
        drawFormulaPanel(guiGraphics, font, x, y, boxW, boxH, tr("hud.formula_mc.start"), RED);

        int lampSize = 18;
        int gap = 8;
        int lampsW = lampSize * 5 + gap * 4;
        int lampX = x + (boxW - lampsW) / 2;
        int lampY = y + 18;
        for (int i = 0; i < 5; i++) {
            int lx = lampX + i * (lampSize + gap);
            // Lamp i is lit when i < litLights, so 3 lights lamps 0 to 2. Any value of 5 or more
            // lights all five, and 0 or less lights none.
            boolean lit = i < litLights;
            // Each lamp is layered as a 2 px black frame, then the lit or unlit body, then a thin
            // highlight strip near its top.
            guiGraphics.m_280509_(lx - 2, lampY - 2, lx + lampSize + 2, lampY + lampSize + 2, BLACK);
            guiGraphics.m_280509_(lx, lampY, lx + lampSize, lampY + lampSize, lit ? RED : 0xFF270504);
            guiGraphics.m_280509_(lx + 2, lampY + 2, lx + lampSize - 2, lampY + 5, lit ? LINE : 0x11000000);
        }
    }

    private static void renderTireWearHud(GuiGraphics guiGraphics, Font font, FormulaCarEntity car, int width, int height) {
        // The panel is shown only while the TIRE_WEAR_HUD mapping's check returns true, and it is
        // checked on every frame.
        if (!ModKeyMappings.TIRE_WEAR_HUD.m_90857_()) {
            return;
        }

        int panelW = 178;
        int panelH = 104;
        int margin = 10;
        // Shrinks the 178 x 104 panel to fit inside the screen minus 10 px margins, and never
        // scales above 1. For example, a 100 px tall screen gives (100 - 20) / 104 ≈ 0.77.
        float scale = Math.min(1.0F, Math.min((float) (width - margin * 2) / panelW, (float) (height - margin * 2) / panelH));
        // A scale of zero or less happens when the screen is no larger than the margins. It
        // returns before the push, so the pose stack stays balanced.
        if (scale <= 0.0F) {
            return;
        }

        // Everything up to the matching pop is drawn in scaled coordinates. logicalH converts the
        // screen height into that space so the panel stays anchored to the bottom. At scale 0.77
        // and height 100, logicalH is 130 and y = max(10, 130 - 104 - 10) = 16.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        int logicalH = Math.round(height / scale);
        int x = margin;
        int y = Math.max(margin, logicalH - panelH - margin);
        // Wear is read as a fraction and shown as a percentage, so 0.37 becomes 37. The same
        // fraction picks the panel's accent colour.
        int avgWear = Math.round(car.getTireWear() * 100.0F);
        drawFormulaPanel(guiGraphics, font, x, y, panelW, panelH, tr("hud.formula_mc.tires"), tireWearColor(car.getTireWear()));

        String avgText = tr("hud.formula_mc.tires.avg", avgWear);
        guiGraphics.m_280056_(font, avgText, x + panelW - font.m_92895_(avgText) - 10, y + 8, tireWearColor(car.getTireWear()), false);

        int leftX = x + 10;
        int rightX = x + 92;
        int topY = y + 24;
        int bottomY = y + 61;
        // Slots 0 to 3 are laid out as a 2 x 2 grid, with columns 82 px apart and rows 37 px
        // apart. The slot index passed here decides which wheel's data each label shows.
        drawTireSlot(guiGraphics, font, car, 0, "FL", leftX, topY);
        drawTireSlot(guiGraphics, font, car, 1, "FR", rightX, topY);
        drawTireSlot(guiGraphics, font, car, 2, "RL", leftX, bottomY);
        drawTireSlot(guiGraphics, font, car, 3, "RR", rightX, bottomY);
        guiGraphics.m_280168_().m_85849_();
    }

    private static void drawTireSlot(GuiGraphics guiGraphics, Font font, FormulaCarEntity car, int slot, String label, int x, int y) {
        // A wheel that is not installed is drawn as empty: muted colour, "--", zero wear and no
        // bar fill, whatever getTireWear would return.
        boolean installed = car.isWheelInstalled(slot);
        float wear = installed ? car.getTireWear(slot) : 0.0F;
        int wearColor = installed ? tireWearColor(wear) : MUTED;
        TireCompound compound = car.getWheelCompound(slot);

        int slotW = 76;
        int slotH = 34;
        guiGraphics.m_280509_(x, y, x + slotW, y + slotH, 0x72000000);
        guiGraphics.m_280509_(x, y, x + 2, y + slotH, wearColor);
        guiGraphics.m_280509_(x + 4, y + 4, x + 32, y + 32, 0x66000000);
        // The compound icon is drawn only for an installed wheel with a non-null compound.
        // Otherwise two nested squares stand in for the icon, although wear is still shown when
        // the wheel is installed.
        if (installed && compound != null) {
            guiGraphics.m_280163_(tireIcon(compound), x + 4, y + 1, 0.0F, 0.0F, 32, 32, 32, 32);
        } else {
            guiGraphics.m_280509_(x + 9, y + 8, x + 27, y + 26, 0xFF1F252D);
            guiGraphics.m_280509_(x + 13, y + 12, x + 23, y + 22, 0xFF090B0F);
        }

        String value = installed ? Math.round(wear * 100.0F) + "%" : "--";
        guiGraphics.m_280056_(font, label, x + 38, y + 5, MUTED, false);
        guiGraphics.m_280056_(font, value, x + slotW - font.m_92895_(value) - 5, y + 5, installed ? WHITE : MUTED, false);

        int barX = x + 38;
        int barY = y + 20;
        int barW = 32;
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + 4, 0xFF222832);
        // The fill width is round(32 × wear) after clamping wear to 0..1, so 0.5 fills 16 px and
        // any wear above 1 fills the whole bar.
        guiGraphics.m_280509_(barX, barY, barX + Math.round(barW * clamp01(wear)), barY + 4, wearColor);
        guiGraphics.m_280509_(barX, barY + 5, barX + barW, barY + 6, 0x33FFFFFF);
    }

    /**
     * Builds the texture path from the compound's textureId: id X maps to
     * formula_mc:textures/icon/X_wheel_icon.png.
     */
    private static ResourceLocation tireIcon(TireCompound compound) {
        return ResourceLocation.fromNamespaceAndPath("formula_mc", "textures/icon/" + compound.textureId() + "_wheel_icon.png");
    }

    private static void renderCockpitPanel(GuiGraphics guiGraphics, Font font, Minecraft minecraft, FormulaCarEntity car, int width, int height) {
        double speedMs = car.getSpeedMs();
        // Converts m/s to km/h by multiplying by 3.6, so 50 m/s shows as 180.
        int displaySpeed = (int) Math.round(speedMs * 3.6);
        double rpm = car.getEngineRpm();
        // Above 14100 RPM the gear number turns cyan and the RPM arc flashes. The ratio maps 4000
        // to 15000 RPM onto 0 to 1, so 9500 RPM gives 0.5; values outside that range are clamped
        // later.
        boolean highRpm = rpm > 14100.0D;
        double rpmRatio = (rpm - 4000.0D) / 11000.0D;
        int gear = car.getGear();
        String gearText;
        int gearColor;

        // -1 shows R, 0 shows N, and any other gear shows its number.
        if (gear == -1) {
            gearText = "R";
            gearColor = 0xFFFF7A00;
        } else if (gear == 0) {
            gearText = "N";
            gearColor = GREEN;
        } else {
            gearText = String.valueOf(gear);
            gearColor = highRpm ? CYAN : YELLOW;
        }

        boolean autoGearbox = car.isAutoGearbox();
        String transText = autoGearbox ? tr("hud.formula_mc.transmission.auto") : tr("hud.formula_mc.transmission.manual");
        float ersCharge = car.getErsCharge();
        boolean boostPressed = car.isBoostActive();
        int ersMode = car.getErsMode();
        float throttle = car.getThrottle();
        // A yellow flag disables ERS outright and also counts as overtake not being allowed.
        boolean ersDisabledByFlag = ClientRaceControlState.isYellowFlag();
        boolean overtakeAllowed = car.isOvertakeAllowed() && !ersDisabledByFlag;
        boolean hasErsCharge = ersCharge > 0.1F;
        // An attempt to deploy needs the boost input, more than 0.1 charge, a mode above 0, a
        // forward gear, and no start clutch.
        boolean tryingDeploy = boostPressed && hasErsCharge && ersMode > 0 && gear > 0 && !car.isStartClutchActive();
        // Mode 2 deploys only when overtake is allowed; other modes deploy whenever the attempt
        // conditions hold. An attempt in mode 2 without permission is shown as blocked instead.
        boolean isErsExpended = tryingDeploy && !ersDisabledByFlag && (ersMode != 2 || overtakeAllowed);
        boolean overtakeBlocked = tryingDeploy && ersMode == 2 && !overtakeAllowed && !ersDisabledByFlag;
        // Recharging is shown when not deploying, moving faster than 0.5 m/s, and the throttle is
        // zero or negative.
        boolean isRecharging = !isErsExpended && !overtakeBlocked && speedMs > 0.5D && throttle <= 0.0F;

        int ersColor;
        String ersModeText;
        int ersModeColor;

        // The branch order sets the priority of the ERS message. For example, mode 1 with 0.05
        // charge while coasting at 20 m/s shows recharge rather than empty, because the recharge
        // check comes first.
        if (ersDisabledByFlag) {
            ersColor = YELLOW;
            ersModeText = tr("hud.formula_mc.ers.overtake_disabled");
            ersModeColor = blink(minecraft) ? YELLOW : WHITE;
        } else if (isErsExpended) {
            if (ersMode == 2) {
                ersColor = RED;
                ersModeText = tr("hud.formula_mc.ers.overtake");
                ersModeColor = blink(minecraft) ? RED : WHITE;
            } else {
                ersColor = CYAN;
                ersModeText = tr("hud.formula_mc.ers.boost");
                ersModeColor = CYAN;
            }
        } else if (overtakeBlocked) {
            ersColor = 0xFFFFA000;
            ersModeText = tr("hud.formula_mc.ers.no_target");
            ersModeColor = blink(minecraft) ? 0xFFFFA000 : WHITE;
        } else if (isRecharging) {
            ersColor = GREEN;
            ersModeText = tr("hud.formula_mc.ers.recharge");
            ersModeColor = GREEN;
        } else if (ersMode > 0 && !hasErsCharge) {
            ersColor = RED_DARK;
            ersModeText = tr("hud.formula_mc.ers.empty");
            ersModeColor = blink(minecraft) ? RED : WHITE;
        } else if (ersMode == 1) {
            ersColor = CYAN;
            ersModeText = tr("hud.formula_mc.ers.boost_ready");
            ersModeColor = CYAN;
        } else if (ersMode == 2) {
            ersColor = 0xFFFFA000;
            ersModeText = tr("hud.formula_mc.ers.overtake_ready");
            ersModeColor = 0xFFFFA000;
        } else {
            ersColor = 0xFF777777;
            ersModeText = tr("hud.formula_mc.ers.off");
            ersModeColor = MUTED;
        }

        // The 128 px gauge sits 14 px from the right edge and 32 px above the bottom. The 17 px
        // ERS strip drawn at gaugeY + 132 therefore ends 15 px above the bottom.
        int gaugeSize = 128;
        int gaugeX = width - gaugeSize - 14;
        int gaugeY = height - gaugeSize - 32;
        int cx = gaugeX + gaugeSize / 2;
        int cy = gaugeY + gaugeSize / 2;
        int outerRadius = 59;
        int innerRadius = 45;

        if (car.isStartClutchActive()) {
            guiGraphics.m_280137_(font, tr("hud.formula_mc.clutch_held"), cx, gaugeY - 12, YELLOW);
        }

        // Layers are drawn from back to front: an offset shadow disc, the backplate, the inner
        // face, and then two thin rings at the outer and inner radii.
        drawFilledCircle(guiGraphics, cx + 2, cy + 3, outerRadius + 3, 0x65000000);
        drawFilledCircle(guiGraphics, cx, cy, outerRadius + 2, 0xD8070A0E);
        drawFilledCircle(guiGraphics, cx, cy, innerRadius - 5, 0xE0101318);
        drawRing(guiGraphics, cx, cy, outerRadius, 2, 0x553A424C);
        drawRing(guiGraphics, cx, cy, innerRadius, 2, 0x443A424C);

        // Flashing is on when the world value modulo 4 is below 2, so it alternates every two
        // counts. Flashing stays off when f_91073_ is null.
        boolean flashOn = highRpm && minecraft.f_91073_ != null && (minecraft.f_91073_.m_46467_() % 4L) < 2L;
        int rpmColor = flashOn ? WHITE : CYAN;
        float rpmFill = clamp01((float) rpmRatio);
        // One signed throttle value feeds two arcs. A positive value fills the green throttle arc,
        // and a negative value fills the red brake arc by its magnitude.
        float throttleFill = Math.max(0.0F, throttle);
        float brakeFill = Math.max(0.0F, -throttle);
        // The RPM track runs from -140° to 140°. The fill ends at -140 + 280 × fill, so a fill of
        // 0.5 ends at 0°, straight up. Fills at or below 0.01 are skipped so no stray dot appears
        // at the start angle.
        drawArc(guiGraphics, cx, cy, 54, 4, -140, 140, 0x334A5662);
        if (rpmFill > 0.01F) {
            drawArc(guiGraphics, cx, cy, 54, 4, -140, -140.0D + 280.0D * rpmFill, rpmColor);
        }
        if (throttleFill > 0.01F) {
            // Throttle sweeps -135° to -10° on the left side and brake sweeps 10° to 135° on the
            // right, so the two arcs never overlap.
            drawArc(guiGraphics, cx, cy, 42, 4, -135, -135.0D + 125.0D * throttleFill, GREEN);
        }
        if (brakeFill > 0.01F) {
            drawArc(guiGraphics, cx, cy, 42, 4, 10, 10.0D + 125.0D * brakeFill, RED);
        }

        String speedText = String.valueOf(displaySpeed);
        // Three-digit speeds use a smaller scale so the number stays inside the inner face. The x
        // position centres the scaled width, which is the text width × scale.
        float speedScale = displaySpeed >= 100 ? 1.85F : 2.15F;
        int speedX = cx - Math.round(font.m_92895_(speedText) * speedScale / 2.0F);
        drawScaledString(guiGraphics, font, speedText, speedX, cy - 25, speedScale, WHITE, false);
        String speedUnit = tr("hud.formula_mc.unit.kmh");
        guiGraphics.m_280056_(font, speedUnit, cx - font.m_92895_(speedUnit) / 2, cy - 4, MUTED, false);
        String rpmText = String.valueOf((int) Math.round(rpm));
        guiGraphics.m_280056_(font, rpmText, cx - font.m_92895_(rpmText) / 2, cy + 10, WHITE, false);
        String rpmUnit = tr("hud.formula_mc.unit.rpm");
        guiGraphics.m_280056_(font, rpmUnit, cx - font.m_92895_(rpmUnit) / 2, cy + 20, MUTED, false);
        String throttleLabel = tr("hud.formula_mc.input.throttle");
        String brakeLabel = tr("hud.formula_mc.input.brake");
        drawTinyString(guiGraphics, font, throttleLabel, cx - 34, cy + 18, GREEN);
        // The brake label is right-aligned to cx + 34 using its width at the 0.75 scale
        // drawTinyString applies, which mirrors the throttle label starting at cx - 34.
        drawTinyString(guiGraphics, font, brakeLabel, cx + 34 - Math.round(font.m_92895_(brakeLabel) * 0.75F), cy + 18, WHITE);

        String gearLabel = tr("hud.formula_mc.gear", gearText);
        int gearY = gaugeY + gaugeSize - 27;
        guiGraphics.m_280056_(font, gearLabel, cx - font.m_92895_(gearLabel) / 2, gearY, gearColor, false);
        guiGraphics.m_280056_(font, transText, cx - font.m_92895_(transText) / 2, gearY + 11, autoGearbox ? CYAN : 0xFFFFA000, false);

        String ersText = tr("hud.formula_mc.ers.charge", Math.round(ersCharge));
        // Under a yellow flag only the mode text is shown, without the charge figure.
        String ersLine = ersDisabledByFlag ? ersModeText : ersModeText + " " + ersText;
        int ersY = gaugeY + gaugeSize + 4;
        int ersW = gaugeSize;
        guiGraphics.m_280509_(gaugeX + 5, ersY, gaugeX + ersW - 5, ersY + 17, 0xB0000000);
        guiGraphics.m_280509_(gaugeX + 5, ersY, gaugeX + ersW - 5, ersY + 1, ersColor);
        // The ERS line is fitted to the strip width minus 10 px, so long translations are scaled
        // down rather than cut off.
        drawCenteredFittedString(guiGraphics, font, ersLine, cx, ersY + 5, ersW - 10, ersModeColor);
    }

    private static void renderLapTimer(GuiGraphics guiGraphics, Font font, Minecraft minecraft, int width) {
        boolean renderLapTimer = ClientLapTimerState.shouldRender(minecraft);
        boolean renderQualificationClock = ClientRaceControlState.isQualification();
        // In qualification the box appears even when the lap timer is hidden; it then shows a
        // dashed time, while the label still carries the stage clock.
        if (!renderLapTimer && !renderQualificationClock) {
            return;
        }

        String label = lapCounterLabel(minecraft);
        String time = renderLapTimer ? formatLapTime(ClientLapTimerState.elapsedTicks(minecraft)) : "--:--.---";
        // The box is 15 px wider than its longest line on each side, and never narrower than 106
        // px.
        int boxW = Math.max(106, Math.max(font.m_92895_(label), font.m_92895_(time)) + 30);
        int boxH = 32;
        int boxX = (width - boxW) / 2;
        int boxY = 7;

        guiGraphics.m_280509_(boxX + 2, boxY + 3, boxX + boxW + 2, boxY + boxH + 3, 0x65000000);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xD805070A);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 2, RED);
        guiGraphics.m_280056_(font, label, boxX + (boxW - font.m_92895_(label)) / 2, boxY + 7, MUTED, false);
        guiGraphics.m_280056_(font, time, boxX + (boxW - font.m_92895_(time)) / 2, boxY + 20, WHITE, false);
    }

    /**
     * Three equal cells fit in a 138 px box with 8 px padding and 3 px gaps: (138 - 16 - 6) / 3 =
     * 38 px each. The box is kept at least 6 px from the left edge.
     */
    private static void renderSectorTimes(GuiGraphics guiGraphics, Font font, int width) {
        int boxW = 138;
        int boxH = 42;
        int boxX = Math.max(6, width - boxW - 10);
        int boxY = 7;
        int gap = 3;
        int cellW = (boxW - 16 - gap * 2) / 3;
        int cellY = boxY + 8;
        int timeY = boxY + 25;

        guiGraphics.m_280509_(boxX + 2, boxY + 3, boxX + boxW + 2, boxY + boxH + 3, 0x65000000);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xD805070A);
        guiGraphics.m_280509_(boxX, boxY, boxX + boxW, boxY + 1, 0x45FFFFFF);
        guiGraphics.m_280509_(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0x40FFFFFF);

        for (int sector = 1; sector <= 3; sector++) {
            int x = boxX + 8 + (sector - 1) * (cellW + gap);
            int color = sectorStatusColor(ClientLapTimerState.sectorStatus(sector));
            long ticks = ClientLapTimerState.sectorTicks(sector);
            String label = "S" + sector;
            // A sector with zero ticks counts as not yet timed: its label and dashes are drawn
            // muted instead of in the status colour.
            String time = ticks > 0L ? formatSectorTime(ticks) : "--.---";

            guiGraphics.m_280509_(x, cellY, x + cellW, cellY + 11, 0xA6000000);
            guiGraphics.m_280509_(x, cellY, x + cellW, cellY + 2, color);
            guiGraphics.m_280056_(font, label, x + (cellW - font.m_92895_(label)) / 2, cellY + 3,
                    ticks > 0L ? color : MUTED, false);
            drawCenteredFittedString(guiGraphics, font, time, x + cellW / 2, timeY, cellW + 1, ticks > 0L ? color : MUTED);
        }
    }

    /**
     * Uses the same condition as renderLapTimer's early return, so all the stacking offsets agree
     * on whether the top panel is present.
     */
    private static boolean hasTopSessionPanel(Minecraft minecraft) {
        return ClientLapTimerState.shouldRender(minecraft) || ClientRaceControlState.isQualification();
    }

    private static String lapCounterLabel(Minecraft minecraft) {
        int completed = Math.max(0, ClientLapTimerState.completedLaps());
        if (ClientRaceControlState.isFreePractice()) {
            // In practice there is no lap target. A running lap counts as completed + 1, and a
            // stopped timer shows the completed count, but never less than 1.
            int currentPracticeLap = ClientLapTimerState.isRunning() ? completed + 1 : Math.max(1, completed);
            return tr("hud.formula_mc.lap.free_practice", currentPracticeLap);
        }
        // The current lap is capped at the target and forced to at least 1. With a target of 5 and
        // 5 laps completed while running, this still reads 5/5 rather than 6/5.
        int target = Math.max(1, ClientRaceControlState.targetLaps());
        int current = ClientLapTimerState.isRunning()
                ? Math.min(target, completed + 1)
                : Math.min(target, completed);
        if (current <= 0) {
            current = 1;
        }
        // Qualification prefixes the lap counter with the upper-cased stage key and the remaining
        // stage time, separated by two spaces.
        if (ClientRaceControlState.isQualification()) {
            return qualificationStageLabel()
                    + " "
                    + formatSessionClock(ClientRaceControlState.qualificationStageRemainingTicks(minecraft))
                    + "  "
                    + tr("hud.formula_mc.lap", current, target);
        }
        return tr("hud.formula_mc.lap", current, target);
    }

    private static void renderLapSummary(GuiGraphics guiGraphics, Font font, int height) {
        boolean raceMode = ClientRaceControlState.isRace();
        int boxW = 140;
        // A race shows one row (45 px), while practice and qualifying show last and best rows (62
        // px). The y value is kept at least 48 so the box stays under the top panels; for example,
        // a 240 px screen in a race gives 240 - 45 - 14 = 181.
        int boxH = raceMode ? 45 : 62;
        int boxX = 10;
        int boxY = Math.max(48, height - boxH - 14);

        if (raceMode) {
            String lastTime = lapSummaryTime(ClientLapTimerState.lastElapsedTicks(), ClientLapTimerState.hasLastLap());
            drawFormulaPanel(guiGraphics, font, boxX, boxY, boxW, boxH, tr("hud.formula_mc.last_lap"), RED);
            guiGraphics.m_280509_(boxX + 10, boxY + 24, boxX + boxW - 10, boxY + 37, 0x5A000000);
            guiGraphics.m_280056_(font, lastTime, boxX + (boxW - font.m_92895_(lastTime)) / 2, boxY + 27, WHITE, false);
            return;
        }

        String title = ClientRaceControlState.isFreePractice()
                ? tr("hud.formula_mc.practice")
                : tr("hud.formula_mc.qualification_timing", qualificationStageLabel());
        drawFormulaPanel(guiGraphics, font, boxX, boxY, boxW, boxH, title, RED);
        drawLapSummaryRow(guiGraphics, font, tr("hud.formula_mc.last"), lapSummaryTime(ClientLapTimerState.lastElapsedTicks(), ClientLapTimerState.hasLastLap()), boxX + 10, boxY + 24, WHITE);
        drawLapSummaryRow(guiGraphics, font, tr("hud.formula_mc.best"), lapSummaryTime(ClientLapTimerState.bestElapsedTicks(), ClientLapTimerState.hasBestLap()), boxX + 10, boxY + 41, YELLOW);
    }

    /**
     * The background spans 123 px from x - 3, with a 2 px dark red marker on its left. Times start
     * 48 px right of the label origin.
     */
    private static void drawLapSummaryRow(GuiGraphics guiGraphics, Font font, String label, String time, int x, int y, int timeColor) {
        guiGraphics.m_280509_(x - 3, y - 3, x + 120, y + 10, 0x5A000000);
        guiGraphics.m_280509_(x - 3, y - 3, x - 1, y + 10, RED_DARK);
        guiGraphics.m_280056_(font, label, x + 4, y, MUTED, false);
        guiGraphics.m_280056_(font, time, x + 48, y, timeColor, false);
    }

    /**
     * The flag decides between a formatted time and dashes, so a tick value of zero is never shown
     * as 0:00.000 on its own.
     */
    private static String lapSummaryTime(long ticks, boolean hasValue) {
        return hasValue ? formatLapTime(ticks) : "--:--.---";
    }

    private static void renderLapLeaderboard(GuiGraphics guiGraphics, Font font, Minecraft minecraft, int width) {
        // Only drawn while the LAP_LEADERBOARD mapping's check returns true, for drivers and
        // non-drivers alike.
        if (!ModKeyMappings.LAP_LEADERBOARD.m_90857_()) {
            return;
        }

        List<ClientboundLapLeaderboardPacket.Entry> entries = ClientLapLeaderboardState.entries(minecraft);
        boolean raceMode = "race".equals(ClientLapLeaderboardState.modeKey());
        boolean practiceMode = RaceSession.Mode.FREE_PRACTICE.key().equals(ClientLapLeaderboardState.modeKey());
        // At most 8 rows in a race and 22 otherwise, but never fewer than 1, so an empty list
        // still gets room for the no-times message.
        int visibleRows = Math.min(raceMode ? 8 : 22, Math.max(1, entries.size()));
        int boxW = raceMode ? 358 : 410;
        // Only the visible rows are checked for penalties. If any has one, every row grows to 24
        // px to fit a second line; otherwise rows are 14 px tall. With 5 rows and no penalties,
        // boxH = 34 + 5 × 14 = 104.
        boolean showRacePenalties = raceMode && entries.stream().limit(visibleRows).anyMatch(entry -> entry.penaltyTicks > 0L);
        int rowH = showRacePenalties ? 24 : 14;
        int boxH = 34 + visibleRows * rowH;
        int boxX = (width - boxW) / 2;
        int boxY = leaderboardTopY(minecraft);
        // Every finished race time is compared against this reference to show a gap. Outside race
        // mode it is 0, which disables gaps.
        long leaderRaceResultTicks = raceMode ? leaderRaceResultTicks(entries) : 0L;
        drawFormulaPanel(
                guiGraphics,
                font,
                boxX,
                boxY,
                boxW,
                boxH,
                raceMode ? tr("hud.formula_mc.race_control") : practiceMode ? tr("hud.formula_mc.free_practice") : tr("hud.formula_mc.qualifying", qualificationStageLabel()),
                RED
        );

        int headerY = boxY + 22;
        guiGraphics.m_280509_(boxX + 8, headerY - 3, boxX + boxW - 8, headerY + 9, 0x76000000);
        guiGraphics.m_280056_(font, "#", boxX + 12, headerY, MUTED, false);
        guiGraphics.m_280056_(font, tr("hud.formula_mc.leaderboard.driver"), boxX + 34, headerY, MUTED, false);
        guiGraphics.m_280056_(font, raceMode ? tr("hud.formula_mc.leaderboard.laps") : tr("hud.formula_mc.best"), boxX + 150, headerY, MUTED, false);
        guiGraphics.m_280056_(font, tr("hud.formula_mc.last"), boxX + 222, headerY, MUTED, false);
        guiGraphics.m_280056_(font, tr("hud.formula_mc.leaderboard.now"), boxX + 292, headerY, MUTED, false);
        // The status column exists only in qualifying, meaning any mode key other than race or
        // free practice.
        if (!raceMode && !practiceMode) {
            guiGraphics.m_280056_(font, tr("hud.formula_mc.leaderboard.status"), boxX + 356, headerY, MUTED, false);
        }

        if (entries.isEmpty()) {
            guiGraphics.m_280056_(font, tr("hud.formula_mc.leaderboard.no_times"), boxX + 12, boxY + 38, MUTED, false);
            return;
        }

        for (int i = 0; i < visibleRows; i++) {
            // Positions are taken from list order; the leaderboard does not sort the entries
            // itself.
            ClientboundLapLeaderboardPacket.Entry entry = entries.get(i);
            int y = boxY + 36 + i * rowH;
            // The first row is highlighted in a race, or in other modes only once it has a best
            // time, so an untimed first row looks like any other.
            boolean leader = i == 0 && (raceMode || entry.bestTicks > 0L);
            int rowColor = leader ? YELLOW : WHITE;

            guiGraphics.m_280509_(boxX + 8, y - 2, boxX + boxW - 8, y + rowH - 3, leader ? 0x352A2100 : 0x33000000);
            guiGraphics.m_280509_(boxX + 8, y - 2, boxX + 10, y + rowH - 3, leader ? RED : 0x45FFFFFF);
            guiGraphics.m_280056_(font, String.valueOf(i + 1), boxX + 14, y, MUTED, false);
            guiGraphics.m_280056_(font, fitToWidth(font, entry.playerName, 108), boxX + 34, y, rowColor, false);
            guiGraphics.m_280056_(
                    font,
                    raceMode
                            ? entry.raceCompletedLaps + "/" + Math.max(1, ClientRaceControlState.raceLaps())
                            : lapSummaryTime(entry.bestTicks, entry.bestTicks > 0L),
                    boxX + 150,
                    y,
                    rowColor,
                    false
            );
            guiGraphics.m_280056_(
                    font,
                    lapSummaryTime(entry.lastTicks, entry.lastTicks > 0L),
                    boxX + 222,
                    y,
                    TEXT,
                    false
            );
            guiGraphics.m_280056_(
                    font,
                    fitToWidth(font, leaderboardNowText(entry, leaderRaceResultTicks), 58),
                    boxX + 292,
                    y,
                    leaderboardNowColor(entry),
                    false
            );
            if (showRacePenalties && entry.penaltyTicks > 0L) {
                guiGraphics.m_280056_(
                        font,
                        formatPenaltyTicks(entry.penaltyTicks),
                        boxX + 292,
                        y + 11,
                        ORANGE,
                        false
                );
            }
            if (!raceMode && !practiceMode) {
                String status = qualificationStatus(i, entries.size());
                if (!status.isEmpty()) {
                    // Outcomes are told apart by comparing against the translated "out" text:
                    // elimination is red and advancing is yellow.
                    guiGraphics.m_280056_(font, status, boxX + 356, y, tr("hud.formula_mc.qualification.out").equals(status) ? RED : YELLOW, false);
                }
            }
        }
    }

    /**
     * Takes the adjusted time of the first finished entry in list order. When no entry has
     * finished it returns 0, and every row then shows absolute times.
     */
    private static long leaderRaceResultTicks(List<ClientboundLapLeaderboardPacket.Entry> entries) {
        for (ClientboundLapLeaderboardPacket.Entry entry : entries) {
            if (isFinishedRaceResult(entry)) {
                return raceAdjustedTicks(entry);
            }
        }
        return 0L;
    }

    private static String qualificationStageLabel() {
        // Upper-cases with Locale.ROOT so the label does not change with the player's default
        // locale.
        return ClientRaceControlState.qualificationStageKey().toUpperCase(Locale.ROOT);
    }

    /**
     * A status key always wins. Next comes a finished race time, shown as a gap when it is slower
     * than the leader: for example, 24130 ticks against 24000 shows "+6.500". After that a running
     * lap shows its current time, and otherwise dashes.
     */
    private static String leaderboardNowText(ClientboundLapLeaderboardPacket.Entry entry, long leaderRaceResultTicks) {
        if (!entry.nowStatusKey.isEmpty()) {
            return tr(entry.nowStatusKey);
        }
        if (isFinishedRaceResult(entry)) {
            long adjustedTicks = raceAdjustedTicks(entry);
            if (leaderRaceResultTicks > 0L && adjustedTicks > leaderRaceResultTicks) {
                return formatGapTime(adjustedTicks - leaderRaceResultTicks);
            }
            return formatLapTime(adjustedTicks);
        }
        return entry.running ? formatLapTime(entry.currentTicks) : "--:--.---";
    }

    /**
     * Picks a colour from the status key alone: DNF is red, in-pit orange and out-lap cyan. Any
     * other key, or none, uses the normal text colour.
     */
    private static int leaderboardNowColor(ClientboundLapLeaderboardPacket.Entry entry) {
        if ("hud.formula_mc.leaderboard.dnf".equals(entry.nowStatusKey)) {
            return RED;
        }
        if ("hud.formula_mc.leaderboard.in_pit".equals(entry.nowStatusKey)) {
            return ORANGE;
        }
        if ("hud.formula_mc.leaderboard.out_lap".equals(entry.nowStatusKey)) {
            return CYAN;
        }
        return TEXT;
    }

    /**
     * Mirrors the stacking in renderStewardNotice, starting one pixel lower, so the leaderboard
     * opens below any flag, formation or start box.
     */
    private static int leaderboardTopY(Minecraft minecraft) {
        int y = hasTopSessionPanel(minecraft) ? 46 : 8;
        if (shouldRenderFormationLap(minecraft)) {
            y += 42;
        }
        if (ClientRaceControlState.hasActiveFlag()) {
            y += 30;
        }
        if (ClientRaceStartState.shouldRenderFalseStart(minecraft) || ClientRaceStartState.shouldRenderLights(minecraft)) {
            y += 42;
        } else if (ClientLapTimerState.isFinishedRaceSession()) {
            y += 50;
        } else if (!ClientRaceControlState.isRace() && ClientLapTimerState.isFinishedSession()) {
            y += 42;
        }
        return y;
    }

    /**
     * Formation lap boxes are only counted when the player is in a car, which keeps the offsets
     * used by non-drivers in line with what render draws for them.
     */
    private static boolean shouldRenderFormationLap(Minecraft minecraft) {
        return ClientRaceControlState.isFormationLap()
                && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20202_() instanceof FormulaCarEntity;
    }

    /**
     * In Q1 and Q2 the last 6 rows are marked out, but only when there are more than 6 entries;
     * with 20 entries, rows 14 to 19 are out. Any other stage value marks the first 10 rows as top
     * 10.
     */
    private static String qualificationStatus(int rowIndex, int totalEntries) {
        RaceSession.QualificationStage stage = RaceSession.QualificationStage.byKey(ClientRaceControlState.qualificationStageKey());
        if (stage == RaceSession.QualificationStage.Q1 || stage == RaceSession.QualificationStage.Q2) {
            int dropStart = Math.max(0, totalEntries - 6);
            return rowIndex >= dropStart && totalEntries > 6 ? tr("hud.formula_mc.qualification.out") : "";
        }
        return rowIndex < 10 ? tr("hud.formula_mc.qualification.top_10") : "";
    }

    /**
     * Layers an offset shadow, an outer fill, a 1 px inset softer fill, the accent strip along the
     * top, and faint lines along the bottom and right. A null or empty title is skipped.
     */
    private static void drawFormulaPanel(GuiGraphics guiGraphics, Font font, int x, int y, int w, int h, String title, int accent) {
        guiGraphics.m_280509_(x + 2, y + 3, x + w + 2, y + h + 3, 0x76000000);
        guiGraphics.m_280509_(x, y, x + w, y + h, PANEL);
        guiGraphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_SOFT);
        guiGraphics.m_280509_(x, y, x + w, y + 2, accent);
        guiGraphics.m_280509_(x, y + h - 1, x + w, y + h, 0x40FFFFFF);
        guiGraphics.m_280509_(x + w - 1, y, x + w, y + h, 0x35FFFFFF);
        if (title != null && !title.isEmpty()) {
            guiGraphics.m_280056_(font, title, x + 10, y + 8, MUTED, false);
        }
    }

    /**
     * Four 1 px edges drawn inside the w × h area, so the outline never goes past x + w or y + h.
     */
    private static void drawOutlineRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.m_280509_(x, y, x + w, y + 1, color);
        guiGraphics.m_280509_(x, y + h - 1, x + w, y + h, color);
        guiGraphics.m_280509_(x, y, x + 1, y + h, color);
        guiGraphics.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Keeps the low 8 bits of alpha as the top byte and the low 24 bits of rgb below it. For
     * example, argb(0x80, 0xFF0000) gives 0x80FF0000.
     */
    private static int argb(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | (rgb & 0x00FFFFFF);
    }

    /**
     * Thresholds are checked from high to low: below 0.32 is green, from 0.32 yellow, from 0.55
     * orange, and from 0.82 red.
     */
    private static int tireWearColor(float wear) {
        if (wear >= 0.82F) {
            return RED;
        }
        if (wear >= 0.55F) {
            return ORANGE;
        }
        if (wear >= 0.32F) {
            return YELLOW;
        }
        return GREEN;
    }

    /**
     * Sixteen segments: 0 to 5 green, 6 to 11 red, 12 to 15 cyan. Segment i is lit when i <
     * activeLeds, and flashOn lights all of them. With w = 160 each segment is (160 - 30) / 16 = 8
     * px wide.
     */
    private static void drawRpmStrip(GuiGraphics guiGraphics, int x, int y, int w, int activeLeds, boolean flashOn) {
        int segments = 16;
        int gap = 2;
        int segW = (w - gap * (segments - 1)) / segments;
        for (int i = 0; i < segments; i++) {
            int sx = x + i * (segW + gap);
            boolean active = flashOn || i < activeLeds;
            int color;
            if (i < 6) {
                color = active ? GREEN : 0xFF12391B;
            } else if (i < 12) {
                color = active ? RED : 0xFF3A0605;
            } else {
                color = active ? CYAN : 0xFF06323A;
            }
            guiGraphics.m_280509_(sx, y, sx + segW, y + 5, color);
            guiGraphics.m_280509_(sx, y + 6, sx + segW, y + 7, active ? 0x66FFFFFF : 0x22000000);
        }
    }

    /**
     * Fills one horizontal span per row, with half-width floor(sqrt(r² - y²)). For radius 3 the
     * middle row spans 7 px and the top and bottom rows are one pixel each.
     */
    private static void drawFilledCircle(GuiGraphics guiGraphics, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int halfWidth = (int) Math.sqrt(radius * radius - y * y);
            guiGraphics.m_280509_(cx - halfWidth, cy + y, cx + halfWidth + 1, cy + y + 1, color);
        }
    }

    private static void drawRing(GuiGraphics guiGraphics, int cx, int cy, int radius, int thickness, int color) {
        drawArc(guiGraphics, cx, cy, radius, thickness, 0, 360, color);
    }

    private static void drawArc(GuiGraphics guiGraphics, int cx, int cy, int radius, int thickness, double startDeg, double endDeg, int color) {
        // Reversed angles are swapped, so callers can pass either order.
        if (endDeg < startDeg) {
            double tmp = startDeg;
            startDeg = endDeg;
            endDeg = tmp;
        }

        // Degrees are measured clockwise from 12 o'clock, drawn as a dot every 2 degrees
        for (double deg = startDeg; deg <= endDeg; deg += 2.0D) {
            double rad = Math.toRadians(deg - 90.0D);
            int x = cx + (int) Math.round(Math.cos(rad) * radius);
            int y = cy + (int) Math.round(Math.sin(rad) * radius);
            // Each dot is a square of side 2r + 1 with r = max(1, thickness / 2): thickness 4
            // gives 5 px dots and thickness 2 gives 3 px. The end angle is reached only when the
            // range is a multiple of 2°.
            int r = Math.max(1, thickness / 2);
            guiGraphics.m_280509_(x - r, y - r, x + r + 1, y + r + 1, color);
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void drawSegmentBar(GuiGraphics guiGraphics, int x, int y, int w, int h, float ratio, int color) {
        int segments = 12;
        int gap = 1;
        int segW = (w - gap * (segments - 1)) / segments;
        // The filled count rounds up, so any positive ratio lights at least one segment: 0.01
        // lights 1 of 12 and 0.5 lights 6. Negative ratios and ratios above 1 are clamped.
        int filled = Math.max(0, Math.min(segments, (int) Math.ceil(ratio * segments)));
        for (int i = 0; i < segments; i++) {
            int sx = x + i * (segW + gap);
            guiGraphics.m_280509_(sx, y, sx + segW, y + h, i < filled ? color : 0xFF252A31);
        }
        // Thin lines sit just outside the bar, one above and one below, each 1 px wider than the
        // bar on both sides.
        guiGraphics.m_280509_(x - 1, y - 1, x + w + 1, y, 0x45FFFFFF);
        guiGraphics.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, 0x45FFFFFF);
    }

    /**
     * An 11 px tall badge with a coloured top line and text centred in the given width.
     */
    private static void drawModeBadge(GuiGraphics guiGraphics, Font font, String text, int x, int y, int w, int color) {
        guiGraphics.m_280509_(x, y, x + w, y + 11, 0xA6000000);
        guiGraphics.m_280509_(x, y, x + w, y + 1, color);
        guiGraphics.m_280056_(font, text, x + (w - font.m_92895_(text)) / 2, y + 2, color, false);
    }

    private static void drawScaledString(GuiGraphics guiGraphics, Font font, String text, int x, int y, float scale, int color, boolean shadow) {
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // The position is divided by the scale before drawing, so the scaled text starts at the
        // given screen coordinates; integer truncation can shift it by up to a pixel.
        guiGraphics.m_280056_(font, text, (int) (x / scale), (int) (y / scale), color, shadow);
        guiGraphics.m_280168_().m_85849_();
    }

    private static void drawTinyString(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color) {
        drawScaledString(guiGraphics, font, text, x, y, 0.75F, color, false);
    }

    /**
     * Text that fits is drawn at normal size, centred on centerX.
     */
    private static void drawCenteredFittedString(GuiGraphics guiGraphics, Font font, String text, int centerX, int y, int maxWidth, int color) {
        int textW = font.m_92895_(text);
        if (textW <= maxWidth) {
            guiGraphics.m_280056_(font, text, centerX - textW / 2, y, color, false);
            return;
        }

        // The scale never goes below 0.78, so very long text can still be wider than maxWidth. For
        // example, 150 px into 118 px uses about 0.787, while 200 px stays at 0.78 and is 156 px
        // wide.
        float scale = Math.max(0.78F, maxWidth / (float) textW);
        int scaledW = Math.round(textW * scale);
        drawScaledString(guiGraphics, font, text, centerX - scaledW / 2, y, scale, color, false);
    }

    private static boolean blink(Minecraft minecraft) {
        // A six-count cycle that is on for three counts and off for three. It stays on while
        // f_91073_ is null, so the accent colour is shown steadily.
        return minecraft.f_91073_ == null || (minecraft.f_91073_.m_46467_() % 6L) < 3L;
    }

    private static String tr(String key, Object... args) {
        // Passes the key and its format arguments to I18n, so placeholders in the language entry
        // receive these values.
        return I18n.m_118938_(key, args);
    }

    private static String fitToWidth(Font font, String text, int maxWidth) {
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int keep = text.length();
        // Drops one character at a time until the prefix plus "..." fits. If no prefix fits, only
        // "..." is returned, which can itself be wider than maxWidth.
        while (keep > 0 && font.m_92895_(text.substring(0, keep) + ellipsis) > maxWidth) {
            keep--;
        }
        return keep <= 0 ? ellipsis : text.substring(0, keep) + ellipsis;
    }

    private static String formatLapTime(long ticks) {
        // One tick is 50 ms, so thousandths are always multiples of 50. For example, 1234 ticks is
        // 61700 ms, shown as "1:01.700".
        long millis = ticks * 50L;
        long minutes = millis / 60000L;
        long seconds = (millis % 60000L) / 1000L;
        long thousandths = millis % 1000L;
        return String.format(Locale.ROOT, "%d:%02d.%03d", minutes, seconds, thousandths);
    }

    private static String formatSectorTime(long ticks) {
        long millis = ticks * 50L;
        long minutes = millis / 60000L;
        long seconds = (millis % 60000L) / 1000L;
        long thousandths = millis % 1000L;
        // Minutes are shown only from one minute up, so 600 ticks (30000 ms) shows as "30.000".
        if (minutes > 0L) {
            return String.format(Locale.ROOT, "%d:%02d.%03d", minutes, seconds, thousandths);
        }
        return String.format(Locale.ROOT, "%d.%03d", seconds, thousandths);
    }

    private static int sectorStatusColor(int status) {
        if (status == ClientLapTimerState.SECTOR_STATUS_PURPLE) {
            return PURPLE;
        }
        if (status == ClientLapTimerState.SECTOR_STATUS_GREEN) {
            return GREEN;
        }
        if (status == ClientLapTimerState.SECTOR_STATUS_YELLOW) {
            return YELLOW;
        }
        // Any unrecognised status uses the neutral grey, which also matches the gauge ring colour.
        return 0xFF3A424C;
    }

    private static String formatGapTime(long ticks) {
        // Negative gaps are clamped to zero. For example, 130 ticks is 6500 ms, shown as "+6.500".
        long millis = Math.max(0L, ticks) * 50L;
        long minutes = millis / 60000L;
        long seconds = (millis % 60000L) / 1000L;
        long thousandths = millis % 1000L;
        if (minutes > 0L) {
            return String.format(Locale.ROOT, "+%d:%02d.%03d", minutes, seconds, thousandths);
        }
        return String.format(Locale.ROOT, "+%d.%03d", seconds, thousandths);
    }

    private static String formatPenaltyTicks(long ticks) {
        // Rounds up to whole seconds and shows at least 1: 100 ticks gives "+5 SEC", 101 ticks
        // gives "+6 SEC", and 0 gives "+1 SEC".
        long seconds = Math.max(1L, (ticks + 19L) / 20L);
        return "+" + seconds + " SEC";
    }

    private static boolean isFinishedRaceResult(ClientboundLapLeaderboardPacket.Entry entry) {
        // A result counts as finished only in race mode with a lap limit, once the entry has
        // reached the target lap count and has a positive total time.
        return "race".equals(ClientLapLeaderboardState.modeKey())
                && ClientRaceControlState.hasLapLimit()
                && entry.raceCompletedLaps >= ClientRaceControlState.targetLaps()
                && entry.raceTotalTicks > 0L;
    }

    private static long raceAdjustedTicks(ClientboundLapLeaderboardPacket.Entry entry) {
        // The penalty is added to the raw race time, so penalties change both the absolute times
        // and the gaps shown on the leaderboard.
        return entry.raceTotalTicks + entry.penaltyTicks;
    }

    private static String formatSessionClock(long ticks) {
        // Rounds up to whole seconds, so 1 tick left shows "00:01" and the clock reads 00:00 only
        // at zero or below. Minutes are padded to two digits but can grow past 99.
        long totalSeconds = Math.max(0L, (ticks + 19L) / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
