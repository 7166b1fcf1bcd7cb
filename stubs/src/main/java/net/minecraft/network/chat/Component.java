// Plain stand-in of the host's API for this mod: Component.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of chat text: literal or translatable, with a style and appended siblings. */
public interface Component {

    /** The text as a player would read it: translated, arguments filled in, siblings appended. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy with the same contents, style and siblings. */
    MutableComponent m_6881_();

    /** Plain text form keeping contents, arguments, style and siblings (for sending a component). */
    static String encode(Component component) {
        StringBuilder out = new StringBuilder();
        MutableComponent.encode(component, out);
        return out.toString();
    }

    /** Reads back what {@link #encode} wrote. */
    static MutableComponent decode(String text) {
        return MutableComponent.decode(text, new int[] {0});
    }

    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** Text translated from the language file by key. */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** Translated text whose %s / %1$s placeholders take the arguments. */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }
}
