// Plain stand-in of the host's API for this mod: SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** One sound being played: what, where, how loud. */
public interface SoundInstance {
    SoundEvent getSoundEvent();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    int getDelay();

    Attenuation getAttenuation();

    /** Whether the position is relative to the listener. */
    boolean isRelative();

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
