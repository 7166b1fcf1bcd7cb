// Plain stand-in of the host's API for this mod: SimpleParticleType.
package net.minecraft.core.particles;

/** A particle kind without extra options. */
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
