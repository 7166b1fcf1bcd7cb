// Plain stand-in of the host's API for this mod: DeferredRegister.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects name to supplier pairs of one mod for one registry. Once attached to the mod bus, it
 * calls the suppliers (in the order they were given) when that registry's {@link RegisterEvent}
 * is posted, then every {@link RegistryObject} returns its entry.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private IEventBus attachedBus;
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        ForgeRegistries.registry(registryKey);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    /** Adds {@code modid:name}; the supplier runs when registration fires, not now. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register " + name + " after registration ran");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id, registryKey);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + id);
            }
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /**
     * Attaches this register to the mod bus, where registration is fired. Attaching twice to the
     * same bus is an error; a new bus (a fresh boot of the stand-in host) is allowed.
     */
    public void register(IEventBus bus) {
        if (attachedBus == bus) {
            throw new IllegalStateException("DeferredRegister for " + modid + " is already attached");
        }
        attachedBus = bus;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        registered = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : entries.entrySet()) {
            RegistryObject<T> object = entry.getKey();
            Supplier<? extends T> supplier = entry.getValue();
            event.register(registryKey, object.getId(), supplier::get);
            object.updateReference();
        }
    }
}
