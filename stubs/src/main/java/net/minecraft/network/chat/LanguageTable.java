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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
        return new Gson().fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
    }
}
