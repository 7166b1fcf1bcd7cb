// Plain stand-in of the host's API for this mod: SoundSource.
package net.minecraft.sounds;

/** The volume category a sound plays under. */
public enum SoundSource {
    MASTER,
    NEUTRAL
}
