// Plain stand-in of the host's API for this mod: ForgeRegistries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The registries by key. Those named here exist from the start; any other key (creative tabs, for
 * example) gets its registry when first asked for. {@link #fireRegistration(IEventBus)} is what the
 * host calls to create the deferred entries.
 */
public final class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("entity_type");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(new ResourceLocation("minecraft", name));
        }
    }

    public static final IForgeRegistry<Block> BLOCKS = registry(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = registry(Keys.ITEMS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = registry(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = registry(Keys.SOUND_EVENTS);

    private ForgeRegistries() {
    }

    /** The registry for {@code key}, made empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (ForgeRegistry<T>) REGISTRIES.computeIfAbsent(key,
                k -> new ForgeRegistry<>((ResourceKey<Registry<T>>) k));
    }

    /** Every registry in the order it was made (blocks, items, entity types, sounds, then others). */
    public static synchronized Collection<ForgeRegistry<?>> all() {
        return Collections.unmodifiableList(new ArrayList<>(REGISTRIES.values()));
    }

    /**
     * Plain hook for the host: posts one {@link RegisterEvent} per registry on {@code modBus}, in
     * the order blocks, items, entity types, sounds, then the other registries (creative tabs) in
     * the order they were made. Each attached DeferredRegister creates its entries on its event.
     */
    public static void fireRegistration(IEventBus modBus) {
        List<ForgeRegistry<?>> registries = new ArrayList<>(all());
        for (ForgeRegistry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
