// Plain stand-in of the host's API for this mod: ForgeGui.
package net.minecraftforge.client.gui.overlay;

/** The in-game HUD that draws the overlays. */
public class ForgeGui {
}
