// Plain stand-in of the host's API for this mod: Property (a block-state property).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with its allowed values; the first value is the default. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Property " + name + " has no values");
        }
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
