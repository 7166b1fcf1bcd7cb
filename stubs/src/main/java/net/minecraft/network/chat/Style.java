// Plain stand-in of the host's API for this mod: Style.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/** Immutable text style: a colour and bold/italic flags, each possibly unset (null). */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;

    private Style(TextColor color, Boolean bold, Boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    public Style m_131148_(TextColor color) {
        return new Style(color, bold, italic);
    }

    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic);
    }

    public Style withItalic(Boolean italic) {
        return new Style(color, bold, italic);
    }

    /** This style with a colour or a format applied. */
    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) {
            return m_131148_(TextColor.m_131266_(format.getColor()));
        }
        return switch (format) {
            case BOLD -> m_131136_(true);
            case ITALIC -> withItalic(true);
            default -> this;
        };
    }

    /** This style with every unset value taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic);
    }

    public TextColor getColor() {
        return color;
    }

    Boolean boldValue() {
        return bold;
    }

    Boolean italicValue() {
        return italic;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style s && Objects.equals(color, s.color)
                && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
