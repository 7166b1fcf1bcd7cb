// Plain stand-in of the host's API for this mod: BakedGeoModel.
package software.bernie.geckolib.cache.object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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

    /** The shared model of a location, loaded on first use. */
    public static BakedGeoModel forResource(ResourceLocation location) {
        return CACHE.computeIfAbsent(location.toString(), BakedGeoModel::load);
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
        Map<String, GeoBone> made = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        for (JsonElement entry : findBones(JsonParser.parseString(json))) {
            if (entry.isJsonObject() && entry.getAsJsonObject().get("name") instanceof JsonPrimitive name
                    && !parents.containsKey(name.getAsString())) {
                order.add(name.getAsString());
                JsonElement parent = entry.getAsJsonObject().get("parent");
                parents.put(name.getAsString(), parent instanceof JsonPrimitive ? parent.getAsString() : null);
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
        GeoBone bone = new GeoBone(name);
        made.put(name, bone);
        if (parent == null) {
            top.add(bone);
        } else {
            parent.addChild(bone);
        }
        return bone;
    }

    /** The "bones" list of the first geometry (or the first "bones" list anywhere). */
    private static JsonArray findBones(JsonElement node) {
        if (node.isJsonObject()) {
            if (node.getAsJsonObject().get("bones") instanceof JsonArray bones) {
                return bones;
            }
            for (Map.Entry<String, JsonElement> value : node.getAsJsonObject().entrySet()) {
                JsonArray found = findBones(value.getValue());
                if (!found.isEmpty()) {
                    return found;
                }
            }
        } else if (node.isJsonArray()) {
            for (JsonElement value : node.getAsJsonArray()) {
                JsonArray found = findBones(value);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return new JsonArray();
    }
}
