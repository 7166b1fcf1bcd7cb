// Plain stand-in of the host's API for this mod: InteractionHand.
package net.minecraft.world;

/** The hand an action is done with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
