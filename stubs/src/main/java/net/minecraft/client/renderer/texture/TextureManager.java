// Plain stand-in of the host's API for this mod: TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Keeps the registered dynamic textures by location. */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new LinkedHashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    /** Registers a texture under a fresh location "minecraft:dynamic/<prefix>_<n>" and returns it. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + prefix + "_" + n);
        register(location, texture);
        return location;
    }

    /** Registers a texture under a location, closing any it replaces. */
    public void register(ResourceLocation location, DynamicTexture texture) {
        DynamicTexture old = textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Releases and closes the texture at the location. */
    public void m_118513_(ResourceLocation location) {
        DynamicTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    public Map<ResourceLocation, DynamicTexture> getTextures() {
        return Collections.unmodifiableMap(textures);
    }
}
