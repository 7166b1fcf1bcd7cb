// Plain stand-in of the host's API for this mod: MissingMappingsEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the FORGE bus with the saved names a registry no longer has. Listeners remap a name to
 * a current entry, or leave it alone. The host builds it with {@link #addMissing} and reads the
 * outcome with {@link #getAllMappings}.
 */
public class MissingMappingsEvent extends Event {
    public enum Action {
        /** Nobody handled the name. */
        DEFAULT,
        /** Points to {@link Mapping#getTarget()}. */
        REMAP
    }

    public static class Mapping<T> {
        private final ResourceKey<? extends Registry<T>> registryKey;
        private final ResourceLocation key;
        private Action action = Action.DEFAULT;
        private T target;

        Mapping(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation key) {
            this.registryKey = registryKey;
            this.key = key;
        }

        /** The saved name that is missing. */
        public ResourceLocation getKey() {
            return key;
        }

        /** Points the missing name at {@code target}, which must be a registered entry. */
        public void remap(T target) {
            if (target == null) {
                throw new IllegalArgumentException("Cannot remap " + key + " to null");
            }
            if (!ForgeRegistries.registry(registryKey).containsValue(target)) {
                throw new IllegalArgumentException("Cannot remap " + key + " to an unregistered entry");
            }
            this.action = Action.REMAP;
            this.target = target;
        }

        public Action getAction() {
            return action;
        }

        /** The remap target, or null unless {@link #getAction()} is REMAP. */
        public T getTarget() {
            return target;
        }
    }

    private final Map<ResourceKey<?>, List<Mapping<?>>> mappings = new LinkedHashMap<>();

    /** Adds a missing saved name for the registry {@code registryKey}. */
    public <T> MissingMappingsEvent addMissing(ResourceKey<? extends Registry<T>> registryKey,
            ResourceLocation name) {
        mappings.computeIfAbsent(registryKey, k -> new ArrayList<>()).add(new Mapping<>(registryKey, name));
        return this;
    }

    /** The missing names of that registry in the namespace {@code modid}. */
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        List<Mapping<T>> result = new ArrayList<>();
        for (Mapping<T> mapping : this.<T>getAllMappings(registryKey)) {
            if (mapping.getKey().getNamespace().equals(modid)) {
                result.add(mapping);
            }
        }
        return result;
    }

    /** Every missing name of that registry. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getAllMappings(ResourceKey<? extends Registry<T>> registryKey) {
        List<Mapping<?>> list = mappings.getOrDefault(registryKey, List.of());
        List<Mapping<T>> typed = new ArrayList<>();
        for (Mapping<?> mapping : list) {
            typed.add((Mapping<T>) mapping);
        }
        return Collections.unmodifiableList(typed);
    }
}
