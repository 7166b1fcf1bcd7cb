// Plain stand-in of the host's API for this mod: RegisterEvent.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus once per registry; listeners add that registry's entries. */
public class RegisterEvent extends Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.getRegistryKey();
    }

    /**
     * Registers {@code supplier.get()} under {@code name} when this event is for {@code key}. A name
     * the registry already holds (registered by an earlier boot of the stand-in in the same JVM)
     * keeps its entry, and the supplier is not called.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name,
            Supplier<T> supplier) {
        if (key.equals(registry.getRegistryKey()) && !registry.containsKey(name)) {
            ((ForgeRegistry<T>) registry).register(name, supplier.get());
        }
    }
}
