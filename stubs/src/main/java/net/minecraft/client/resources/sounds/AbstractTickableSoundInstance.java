// Plain stand-in of the host's API for this mod: AbstractTickableSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Base of sounds that update themselves each tick; subclasses set the fields below. */
public abstract class AbstractTickableSoundInstance implements TickableSoundInstance {
    protected final SoundEvent sound;
    /** Volume. */
    protected float f_119573_ = 1.0F;
    /** Pitch. */
    protected float f_119574_ = 1.0F;
    /** X. */
    protected double f_119575_;
    /** Y. */
    protected double f_119576_;
    /** Z. */
    protected double f_119577_;
    /** Looping. */
    protected boolean f_119578_;
    /** Delay in ticks. */
    protected int f_119579_;
    /** Attenuation. */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** Relative to the listener. */
    protected boolean f_119582_;
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
    }

    /** Stops the sound; the sound manager drops it on its next tick. */
    protected final void m_119609_() {
        this.stopped = true;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public abstract void m_7788_();

    @Override
    public SoundEvent getSoundEvent() {
        return sound;
    }

    @Override
    public float getVolume() {
        return f_119573_;
    }

    @Override
    public float getPitch() {
        return f_119574_;
    }

    @Override
    public boolean isLooping() {
        return f_119578_;
    }
}
