// Plain stand-in of the host's API for this mod: SynchedEntityData.
package net.minecraft.network.syncher;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

/**
 * Values of an entity that the server keeps in step on clients. Each set that changes a value
 * marks it dirty; the host reads and clears the dirty values ({@link #takeDirtyValues()}) after a
 * server tick and applies them to the client copy ({@link #applyValues(Map)}).
 */
public class SynchedEntityData {
    /** Last id handed out per entity class. */
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /**
     * Creates the accessor for the next free id of the class: ids continue after the ones given to
     * its superclasses.
     */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            if (LAST_ID_BY_CLASS.containsKey(clazz)) {
                id = LAST_ID_BY_CLASS.get(clazz) + 1;
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_ID_BY_CLASS.containsKey(c)) {
                        id = LAST_ID_BY_CLASS.get(c) + 1;
                        break;
                    }
                }
            }
            LAST_ID_BY_CLASS.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    /** define: adds the slot with its starting value. */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.getId();
        if (items.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        items.put(id, new DataItem<>(accessor, value));
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** set: a different value marks the slot dirty and tells the entity. */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    /** The changed values by id, clearing their dirty marks. */
    public Map<Integer, Object> takeDirtyValues() {
        Map<Integer, Object> changed = new LinkedHashMap<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                changed.put(item.accessor.getId(), copyOf(item));
                item.dirty = false;
            }
        }
        return changed;
    }

    /** Every value by id (for a fresh client copy). */
    public Map<Integer, Object> getAllValues() {
        Map<Integer, Object> all = new LinkedHashMap<>();
        for (DataItem<?> item : items.values()) {
            all.put(item.accessor.getId(), copyOf(item));
        }
        return Collections.unmodifiableMap(all);
    }

    /** Writes values received from the other side; unknown ids are skipped. */
    public void applyValues(Map<Integer, Object> values) {
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            DataItem<?> item = items.get(e.getKey());
            if (item != null) {
                assign(item, e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataItem<T> item, Object value) {
        if (!Objects.equals(item.value, value)) {
            item.value = (T) value;
            entity.onSyncedDataUpdated(item.accessor);
        }
    }

    private static <T> Object copyOf(DataItem<T> item) {
        return item.accessor.getSerializer().copy(item.value);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.getId());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data accessor " + accessor + " for " + entity.getClass());
        }
        return (DataItem<T>) item;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }
}
