// Plain stand-in of the host's API for this mod: ForgeRegistry, the one IForgeRegistry implementation.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Forge's view of one game registry: the entries live in the {@link Registry} that
 * {@link BuiltInRegistries} keeps for the key (or in a registry of its own for keys it does not
 * keep), so names given here are the names the game sees.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> entries;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        Registry<V> game = BuiltInRegistries.get(key);
        this.entries = game != null ? game : new Registry<>(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(ResourceLocation name, V value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + name + " in " + this);
        }
        entries.register(name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return entries.containsKey(name);
    }

    @Override
    public boolean containsValue(V value) {
        return entries.m_7981_(value) != null;
    }

    @Override
    public V getValue(ResourceLocation name) {
        return entries.get(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return entries.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return entries.keySet();
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> values = new ArrayList<>();
        for (V value : entries) {
            values.add(value);
        }
        return Collections.unmodifiableCollection(values);
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
