// Plain stand-in of the host's API for this mod: ChatFormatting.
package net.minecraft;

/** Text colours (with their RGB) and text formats. */
public enum ChatFormatting {
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null),
    ITALIC(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The RGB of a colour, null for a format. */
    public Integer getColor() {
        return color;
    }
}
