// Plain stand-in of the host's API for this mod: ModConfig, plus the plain load/write the host calls.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;

/** One registered config: its spec and file name under {@code config/}. */
public class ModConfig {
    public enum Type {
        COMMON;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Loads or writes every config registered through {@link ModLoadingContext}. */
    public static void loadAll(Path configDir) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.load(configDir);
        }
    }

    /**
     * Reads {@code configDir/fileName} through night-config into the spec's values, each put back
     * in range (or to its default when missing or of the wrong type). The file is (re)written, with
     * comments, when it did not exist or anything in it had to be corrected or dropped.
     *
     * @return the file's path
     */
    public Path load(Path configDir) {
        Path file = configDir.resolve(fileName);
        CommentedConfig read = TomlFormat.newConfig();
        boolean rewrite = !Files.exists(file);
        if (!rewrite) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                TomlFormat.instance().createParser().parse(reader, read,
                        com.electronwill.nightconfig.core.io.ParsingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        Map<List<String>, String[]> sectionComments = spec.sectionComments();
        for (ForgeConfigSpec.ConfigValue<?> value : spec.values()) {
            List<String> path = value.getPath();
            for (int i = 1; i < path.size(); i++) {
                List<String> section = path.subList(0, i);
                if (!out.contains(section)) {
                    out.set(section, out.createSubConfig());
                    String[] comment = sectionComments.get(section);
                    if (comment != null) {
                        out.setComment(section, commentText(comment));
                    }
                }
            }
            Object raw = read.get(path);
            Object corrected = apply(value, raw);
            if (!Objects.equals(raw, corrected)) {
                rewrite = true;
            }
            out.set(path, corrected);
            if (value.comment().length > 0) {
                out.setComment(path, commentText(value.comment()));
            }
        }
        if (countLeaves(read) != spec.values().size()) {
            rewrite = true;
        }

        if (rewrite) {
            try {
                Files.createDirectories(configDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            TomlFormat.instance().createWriter().write(out, file, WritingMode.REPLACE);
        }
        return file;
    }

    private static <T> T apply(ForgeConfigSpec.ConfigValue<T> value, Object raw) {
        T corrected = value.correct(raw);
        value.set(corrected);
        return value.get();
    }

    private static String commentText(String[] lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(' ').append(line);
        }
        return text.toString();
    }

    private static int countLeaves(com.electronwill.nightconfig.core.UnmodifiableConfig config) {
        int count = 0;
        for (com.electronwill.nightconfig.core.UnmodifiableConfig.Entry entry : config.entrySet()) {
            Object value = entry.getValue();
            count += value instanceof com.electronwill.nightconfig.core.UnmodifiableConfig sub
                    ? countLeaves(sub) : 1;
        }
        return count;
    }
}
