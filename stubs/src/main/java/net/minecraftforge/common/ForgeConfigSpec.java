// Plain stand-in of the host's API (Forge's config spec) for this mod: values keep their path,
// comment, default and range; the stand-in host loads and writes the file through night-config.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = Collections.unmodifiableList(values);
        this.sectionComments = Collections.unmodifiableMap(sectionComments);
    }

    /** The comment given just before each push, by section path. */
    public Map<List<String>, String[]> sectionComments() {
        return sectionComments;
    }

    /** Every value of this spec, in definition order. */
    public List<ConfigValue<?>> values() {
        return values;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            if (comment.length > 0) {
                sectionComments.put(List.copyOf(path), comment);
            }
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            // Popping with an empty path throws IndexOutOfBoundsException in this stub, while
            // Forge's builder throws IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), comment, defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), comment, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values), new LinkedHashMap<>(sectionComments));
        }

        private List<String> key(String name) {
            List<String> key = new ArrayList<>(path);
            key.add(name);
            return key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String[] comment;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, String[] comment, T defaultValue) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        /** The loaded value, or the default until a file is loaded. */
        public T get() {
            return value == null ? defaultValue : value;
        }

        public void set(T value) {
            // Unlike Forge, which stores the value as given and needs a loaded config, this stub
            // passes it through correct, so 7.5 set on a value ranged 0 to 5 is kept as 5.0, and a
            // value of the wrong type becomes the default.
            this.value = correct(value);
        }

        public List<String> getPath() {
            return path;
        }

        public String[] comment() {
            return comment;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The value put back in range, or the default where it has the wrong type. */
        public T correct(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? cast(raw) : defaultValue;
        }

        @SuppressWarnings("unchecked")
        T cast(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        public Double correct(Object raw) {
            if (!(raw instanceof Number number)) {
                return getDefault();
            }
            return Math.max(min, Math.min(max, number.doubleValue()));
        }
    }
}
