// Plain stand-in of the host's API for this mod: ParticleOptions.
package net.minecraft.core.particles;

/** What a level is asked to spawn as a particle. */
public interface ParticleOptions {
}
