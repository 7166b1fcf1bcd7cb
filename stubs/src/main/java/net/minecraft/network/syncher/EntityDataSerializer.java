// Plain stand-in of the host's API for this mod: EntityDataSerializer.
package net.minecraft.network.syncher;

/** The kind of value a synced entity data slot holds. */
public interface EntityDataSerializer<T> {
    /** Plain name of the kind, for messages. */
    String name();

    /** A copy safe to hand to another side (the stand-in's values are immutable). */
    default T copy(T value) {
        return value;
    }

    static <T> EntityDataSerializer<T> simple(String name) {
        return () -> name;
    }
}
