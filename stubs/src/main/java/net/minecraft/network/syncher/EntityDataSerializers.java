// Plain stand-in of the host's API for this mod: EntityDataSerializers.
package net.minecraft.network.syncher;

/** The value kinds the mod syncs. */
public class EntityDataSerializers {
    /** int */
    public static final EntityDataSerializer<Integer> f_135028_ = EntityDataSerializer.simple("int");
    /** float */
    public static final EntityDataSerializer<Float> f_135029_ = EntityDataSerializer.simple("float");
    /** boolean */
    public static final EntityDataSerializer<Boolean> f_135035_ = EntityDataSerializer.simple("boolean");
    /** long */
    public static final EntityDataSerializer<Long> f_244073_ = EntityDataSerializer.simple("long");

    private EntityDataSerializers() {}
}
