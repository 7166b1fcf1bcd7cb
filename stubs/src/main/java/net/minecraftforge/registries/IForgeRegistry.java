// Plain stand-in of the host's API for this mod: IForgeRegistry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name to entry map of one kind of registered thing (blocks, items, ...). */
public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    /** Adds an entry; a name may be registered once. */
    void register(ResourceLocation name, V value);

    boolean containsKey(ResourceLocation name);

    boolean containsValue(V value);

    /** The entry of that name, or null. */
    V getValue(ResourceLocation name);

    /** The name of that entry, or null. */
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
