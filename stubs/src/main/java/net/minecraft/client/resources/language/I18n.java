// Plain stand-in of the host's API for this mod: I18n.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.network.chat.LanguageTable;

/** Client-side translation straight to a String. */
public class I18n {

    /** The translation of the key (the key itself when missing) formatted with the arguments. */
    public static String m_118938_(String key, Object... args) {
        String pattern = LanguageTable.get(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
