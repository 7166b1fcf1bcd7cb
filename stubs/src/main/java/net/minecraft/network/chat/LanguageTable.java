// Plain stand-in of the host's API for this mod: the en_us language table behind Component and I18n.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Translations read once from every assets/formula_mc/lang/en_us.json on the classpath. */
public final class LanguageTable {
    private static final String FILE = "assets/formula_mc/lang/en_us.json";
    private static Map<String, String> table;

    private LanguageTable() {
    }

    /** The translation of a key, or the key itself when the language file has none. */
    public static String get(String key) {
        return entries().getOrDefault(key, key);
    }

    public static boolean has(String key) {
        return entries().containsKey(key);
    }

    private static synchronized Map<String, String> entries() {
        if (table == null) {
            Map<String, String> loaded = new HashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader == null) {
                    loader = LanguageTable.class.getClassLoader();
                }
                Enumeration<URL> files = loader.getResources(FILE);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        loaded.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + FILE, e);
            }
            table = Collections.unmodifiableMap(loaded);
        }
        return table;
    }

    /** Parses a flat JSON object whose values are all strings. */
    static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}') {
            return out;
        }
        while (true) {
            String name = string(json, pos);
            expect(json, pos, ':');
            out.put(name, string(json, pos));
            char next = peek(json, pos);
            pos[0]++;
            if (next == '}') {
                return out;
            }
            if (next != ',') {
                throw new IllegalArgumentException("Expected , or } at " + (pos[0] - 1) + " in " + FILE);
            }
        }
    }

    private static int skip(String json, int i) {
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    private static char peek(String json, int[] pos) {
        pos[0] = skip(json, pos[0]);
        if (pos[0] >= json.length()) {
            throw new IllegalArgumentException("Unexpected end of " + FILE);
        }
        return json.charAt(pos[0]);
    }

    private static void expect(String json, int[] pos, char c) {
        if (peek(json, pos) != c) {
            throw new IllegalArgumentException("Expected " + c + " at " + pos[0] + " in " + FILE);
        }
        pos[0]++;
    }

    private static String string(String json, int[] pos) {
        expect(json, pos, '"');
        StringBuilder out = new StringBuilder();
        int i = pos[0];
        while (i < json.length() && json.charAt(i) != '"') {
            char c = json.charAt(i++);
            if (c == '\\' && i < json.length()) {
                char e = json.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(json.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        if (i >= json.length()) {
            throw new IllegalArgumentException("Unterminated string in " + FILE);
        }
        pos[0] = i + 1;
        return out.toString();
    }
}
