// Plain stand-in of the host's API for this mod: InteractionResult.
package net.minecraft.world;

/** Outcome of a use/interact action. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** SUCCESS on the client side, CONSUME on the server side. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }

    /** True for SUCCESS and CONSUME. */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
