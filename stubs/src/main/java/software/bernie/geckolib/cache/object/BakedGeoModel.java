// Plain stand-in of the host's API for this mod: BakedGeoModel.
package software.bernie.geckolib.cache.object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A model ready to draw: its bone tree. Bones are read from a {@code .geo.json} on the classpath
 * ({@code assets/<namespace>/<path>}): every {@code "bones": [{"name": ..., "parent": ...}]} entry
 * of the first geometry. A missing or blank file gives an empty model. Loaded models are shared by
 * location, like the game's model cache.
 */
public class BakedGeoModel {
    private static final Map<String, BakedGeoModel> CACHE = new ConcurrentHashMap<>();

    private final List<GeoBone> topLevelBones;
    private final Map<String, GeoBone> bonesByName = new LinkedHashMap<>();

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = List.copyOf(topLevelBones);
        for (GeoBone bone : this.topLevelBones) {
            index(bone);
        }
    }

    private void index(GeoBone bone) {
        bonesByName.putIfAbsent(bone.getName(), bone);
        for (GeoBone child : bone.getChildBones()) {
            index(child);
        }
    }

    /** The bones without a parent, in file order. */
    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    /** The bone with this name, anywhere in the tree. */
    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bonesByName.get(name));
    }

    /** Every bone name, parents before children, in file order. */
    public List<String> getBoneNames() {
        return Collections.unmodifiableList(new ArrayList<>(bonesByName.keySet()));
    }

    /** The shared model of a location, loaded on first use. */
    public static BakedGeoModel forResource(ResourceLocation location) {
        return CACHE.computeIfAbsent(location.toString(), BakedGeoModel::load);
    }

    /** Forgets every loaded model. */
    public static void clearCache() {
        CACHE.clear();
    }

    private static BakedGeoModel load(String location) {
        int colon = location.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        String path = colon < 0 ? location : location.substring(colon + 1);
        String resource = "assets/" + namespace + "/" + path;
        String json = readResource(resource);
        if (json == null || json.isBlank()) {
            return new BakedGeoModel(List.of());
        }
        return fromJson(json);
    }

    private static String readResource(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BakedGeoModel.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Builds the bone tree from the text of a {@code .geo.json}. */
    public static BakedGeoModel fromJson(String json) {
        Object root = new JsonReader(json).read();
        List<Object> bones = findBones(root);
        Map<String, GeoBone> made = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        for (Object entry : bones) {
            if (entry instanceof Map<?, ?> bone && bone.get("name") instanceof String name && !parents.containsKey(name)) {
                order.add(name);
                parents.put(name, bone.get("parent") instanceof String parent ? parent : null);
            }
        }
        List<GeoBone> top = new ArrayList<>();
        for (String name : order) {
            make(name, parents, made, top, new ArrayList<>());
        }
        return new BakedGeoModel(top);
    }

    private static GeoBone make(String name, Map<String, String> parents, Map<String, GeoBone> made,
                                List<GeoBone> top, List<String> visiting) {
        GeoBone existing = made.get(name);
        if (existing != null) {
            return existing;
        }
        String parentName = parents.get(name);
        GeoBone parent = null;
        if (parentName != null && parents.containsKey(parentName) && !visiting.contains(parentName)) {
            visiting.add(name);
            parent = make(parentName, parents, made, top, visiting);
        }
        GeoBone bone = new GeoBone(parent, name);
        made.put(name, bone);
        if (parent == null) {
            top.add(bone);
        } else {
            parent.addChild(bone);
        }
        return bone;
    }

    /** The "bones" list of the first geometry (or the first "bones" list anywhere). */
    private static List<Object> findBones(Object node) {
        if (node instanceof Map<?, ?> map) {
            if (map.get("bones") instanceof List<?> list) {
                @SuppressWarnings("unchecked")
                List<Object> bones = (List<Object>) list;
                return bones;
            }
            for (Object value : map.values()) {
                List<Object> found = findBones(value);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        } else if (node instanceof List<?> list) {
            for (Object value : list) {
                List<Object> found = findBones(value);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return List.of();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{':
                    return object();
                case '[':
                    return array();
                case '"':
                    return string();
                case 't':
                    expect("true");
                    return Boolean.TRUE;
                case 'f':
                    expect("false");
                    return Boolean.FALSE;
                case 'n':
                    expect("null");
                    return null;
                default:
                    return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                String key = string();
                skipSpace();
                if (peek() != ':') {
                    throw error("':' expected");
                }
                pos++;
                map.put(key, value());
                skipSpace();
                char c = next();
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw error("',' or '}' expected");
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                char c = next();
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw error("',' or ']' expected");
                }
            }
        }

        private String string() {
            if (peek() != '"') {
                throw error("string expected");
            }
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) {
                            throw error("bad escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> out.append(e);
                }
            }
        }

        private Double number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) {
                throw error("value expected");
            }
            return Double.valueOf(text.substring(start, pos));
        }

        private void expect(String word) {
            if (!text.startsWith(word, pos)) {
                throw error("'" + word + "' expected");
            }
            pos += word.length();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private char next() {
            if (pos >= text.length()) {
                throw error("unexpected end");
            }
            return text.charAt(pos++);
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Bad model JSON at " + pos + ": " + message);
        }
    }
}
