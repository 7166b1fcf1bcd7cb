// Plain stand-in of the host's API for this mod: Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text at a fixed width per character; "§x" formatting codes take no width. */
public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    /** Height of one line of text, in GUI pixels. */
    public final int lineHeight = 9;

    /** Width of a string; null is 0 wide. */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int step = Character.charCount(cp);
            if (cp == '§' && i + step < text.length()) {
                i += step + Character.charCount(text.codePointAt(i + step));
                continue;
            }
            width += CHAR_WIDTH;
            i += step;
        }
        return width;
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int end = 0;
        while (end < text.length()) {
            int next = end + Character.charCount(text.codePointAt(end));
            if (m_92895_(text.substring(0, next)) > maxWidth) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }

    /**
     * Splits a component's text into lines no wider than the width: at line breaks, between words
     * where possible, and inside a word only when the word alone is too wide.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitLines(text == null ? "" : text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.of(line));
        }
        return lines;
    }

    /** The line-splitting of {@link #m_92923_} on plain text. */
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                while (m_92895_(rest) > maxWidth) {
                    String head = m_92834_(rest, maxWidth);
                    if (head.isEmpty()) {
                        head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    }
                    lines.add(head);
                    rest = rest.substring(head.length());
                }
                line.append(rest);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
