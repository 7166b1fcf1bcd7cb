// Plain stand-in of the host's API for this mod: ForgeGui.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/** The in-game HUD that draws the overlays. */
public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public Font getFont() {
        return minecraft.f_91062_;
    }
}
