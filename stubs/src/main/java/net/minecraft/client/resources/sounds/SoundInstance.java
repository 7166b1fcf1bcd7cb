// Plain stand-in of the host's API for this mod: SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** One sound being played: what, where, how loud. */
public interface SoundInstance {
    SoundEvent getSoundEvent();

    float getVolume();

    float getPitch();

    boolean isLooping();

    /** Whether the sound may start while its volume is zero. */
    default boolean m_7784_() {
        return false;
    }

    /** How the volume falls off with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
