// Plain stand-in of the host's API for this mod: RenderShape.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    MODEL
}
