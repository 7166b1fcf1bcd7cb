// Plain stand-in of the host's API for this mod: DamageSources.
package net.minecraft.world.damagesource;

/** Factory of the damage sources the mod uses. */
public class DamageSources {
    /** Shared instance handed out by entities. */
    public static final DamageSources INSTANCE = new DamageSources();

    private final DamageSource generic = new DamageSource("generic");

    /** generic damage */
    public DamageSource m_269264_() {
        return generic;
    }
}
