/*
 * Shows a centered pit stop panel with one button per TireCompound value, stacked from the top of
 * the panel. Clicking a button sends a ServerboundPitStopTirePacket carrying carId and the
 * compound's key. If the client level holds a FormulaCarEntity with that id, the click also marks
 * it locally. It then calls m_7379_. m_88315_ paints the panel behind the buttons that m_7856_
 * registered, then calls super so those buttons appear on top.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundPitStopTirePacket;
import com.welberio.formula_mc.physics.TireCompound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Client-side pit stop menu for choosing a tire compound for a car. */
public class PitStopScreen extends Screen {
    /**
     * Colours are ARGB ints, with the top byte as alpha.
     */
    private static final int PANEL = 0xE50A0D12;
    private static final int RED = 0xFFE10600;
    private static final int MUTED = 0xFF8A8F98;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int PANEL_W = 260;
    private static final int PANEL_H = 190;
    /**
     * 260 - 64 = 196, which leaves a 32 px margin on each side and matches buttonX = x + 32.
     */
    private static final int BUTTON_W = PANEL_W - 64;
    private static final int BUTTON_H = 22;
    private static final int BUTTON_GAP = 6;

    /**
     * The entity id is both sent in the packet and used to find the car in the client level.
     */
    private final int carId;

    public PitStopScreen(int carId) {
        super(Component.m_237115_("screen.formula_mc.pit_stop"));
        this.carId = carId;
    }

    public static void open(int carId) {
        Minecraft.m_91087_().m_91152_(new PitStopScreen(carId));
    }

    @Override
    protected void m_7856_() {
        // Centers the panel using f_96543_ and f_96544_. For example, 480 - 260 = 220, halved
        // gives x = 110.
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int buttonX = x + 32;
        // Buttons start below the divider line drawn at y + 46.
        int firstButtonY = y + 56;
        int index = 0;
        for (TireCompound compound : TireCompound.values()) {
            // Rows sit 28 px apart. Index 4 starts at y + 168 and ends at y + 190, exactly the
            // panel's bottom edge, so a sixth compound would be drawn below the panel.
            int buttonY = firstButtonY + index * (BUTTON_H + BUTTON_GAP);
            // The same compound.key() is used for the label's translation key and for the packet,
            // so the button text and the request always agree.
            Button button = Button.m_253074_(Component.m_237115_("item.formula_mc.formula_tire_" + compound.key()),
                            b -> select(compound))
                    .m_252987_(buttonX, buttonY, BUTTON_W, BUTTON_H)
                    .m_253136_();
            // Registered buttons are drawn by the super.m_88315_ call at the end of rendering.
            this.m_142416_(button);
            index++;
        }
    }

    private void select(TireCompound compound) {
        ModNetwork.CHANNEL.sendToServer(new ServerboundPitStopTirePacket(carId, compound.key()));
        // The packet has already been sent, so a missing client or level, or an entity that is not
        // a FormulaCarEntity, only skips the local marking.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            Entity entity = this.f_96541_.f_91073_.m_6815_(carId);
            if (entity instanceof FormulaCarEntity car) car.markPitStopServiceAcceptedClientSide();
        }
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mx, int my, float partialTick) {
        // Draw order is background, drop shadow, panel, red top stripe, divider, then the title
        // and subtitle texts.
        this.m_280273_(gui);
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        // The translucent shadow is the panel rectangle shifted 4 px right and 5 px down.
        gui.m_280509_(x + 4, y + 5, x + PANEL_W + 4, y + PANEL_H + 5, 0x78000000);
        gui.m_280509_(x, y, x + PANEL_W, y + PANEL_H, PANEL);
        gui.m_280509_(x, y, x + PANEL_W, y + 4, RED);
        gui.m_280509_(x + 10, y + 46, x + PANEL_W - 10, y + 47, 0x35FFFFFF);

        gui.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 10, WHITE);
        gui.m_280653_(this.f_96547_,
                Component.m_237115_("screen.formula_mc.pit_stop.subtitle"), this.f_96543_ / 2, y + 31, MUTED);
        // Called last so the buttons are painted over the panel rather than hidden under it.
        super.m_88315_(gui, mx, my, partialTick);
    }

    @Override public boolean m_7043_() { return false; }
}
