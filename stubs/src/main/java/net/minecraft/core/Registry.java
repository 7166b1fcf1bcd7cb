// Plain stand-in of the host's API for this mod: Registry (name <-> entry maps behind BuiltInRegistries).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Entries by name and names by entry, in registration order. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry; a name or an entry can be registered only once. */
    public synchronized <V extends T> V register(ResourceLocation name, V value) {
        if (byName.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Entry already registered as " + byValue.get(value));
        }
        byName.put(name, value);
        byValue.put(value, name);
        return value;
    }

    /** The name of an entry, or null when it is not registered. */
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    public T get(ResourceLocation name) {
        return byName.get(name);
    }

    public boolean containsKey(ResourceLocation name) {
        return byName.containsKey(name);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byName.values()).iterator();
    }
}
