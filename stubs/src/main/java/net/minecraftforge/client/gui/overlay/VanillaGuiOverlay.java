// Plain stand-in of the host's API for this mod: VanillaGuiOverlay.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The game's own HUD parts, which mods place their overlays around (drawn as nothing here). */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) {
        this.id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    public ResourceLocation id() {
        return id;
    }

    /** The overlay itself; the game's parts draw nothing in the stand-in. */
    public IGuiOverlay type() {
        return (gui, guiGraphics, partialTick, width, height) -> { };
    }
}
