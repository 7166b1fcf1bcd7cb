// Plain stand-in of the host's API for this mod: ParticleTypes.
package net.minecraft.core.particles;

/** The particle kinds the mod spawns. */
public class ParticleTypes {
    /** Tire smoke trail. */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("smoke");
    /** Heavier smoke puff for strong slides. */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("large_smoke");
    /** Puff shown when a car is picked up. */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("poof");

    private ParticleTypes() {}
}
