// Plain stand-in of the host's API for this mod: SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Plays sound instances (no audio): keeps the playing ones, ticks the tickable ones and drops the
 * stopped ones. A sound that neither ticks nor loops counts as played after one tick.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Starts playing a sound. */
    public void m_120367_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) {
            return;
        }
        if (!playing.contains(sound)) {
            playing.add(sound);
        }
    }

    /** One client tick: ticks tickable sounds, then drops stopped and finished ones. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) {
                tickable.m_7788_();
            }
        }
        playing.removeIf(sound -> sound instanceof TickableSoundInstance tickable
                ? tickable.isStopped()
                : !sound.isLooping());
    }

    /** The sounds playing now, in the order they started. */
    public List<SoundInstance> getPlaying() {
        return Collections.unmodifiableList(new ArrayList<>(playing));
    }
}
