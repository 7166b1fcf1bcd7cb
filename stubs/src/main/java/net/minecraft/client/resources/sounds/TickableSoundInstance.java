// Plain stand-in of the host's API for this mod: TickableSoundInstance.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    /** Called once per client tick while the sound plays. */
    void m_7788_();
}
