// Plain stand-in of the host's API for this mod: InputConstants.
package com.mojang.blaze3d.platform;

/** Input kinds a key mapping can be bound to. */
public final class InputConstants {
    private InputConstants() {
    }

    /** Where a key code comes from: a keyboard key symbol. */
    public enum Type {
        KEYSYM
    }
}
