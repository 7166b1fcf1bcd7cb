// Plain stand-in of the host's API for this mod: RegistryObject.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name in a registry whose entry exists once registration has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    /**
     * The registered entry.
     *
     * @throws NullPointerException before the entry has been registered
     */
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    /** Looks the entry up again by name in its registry. */
    @SuppressWarnings("unchecked")
    void updateReference() {
        value = (T) ForgeRegistries.registry((ResourceKey<Registry<Object>>) registryKey).getValue(name);
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
