package com.welberio.formula_mc.client.sound;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * One layer (idle/low/mid/high) of a car engine. A car plays four of these concurrently and the
 * per-layer volume crossfades over the engine RPM, so the blend between crossovers follows the
 * engine speed instead of changing abruptly.
 *
 * <p>Local occupied cars play relative to the listener without attenuation. All other car
 * positions come from the car entity and use linear 3D attenuation.
 */
public class EngineSoundInstance extends AbstractTickableSoundInstance {
    /** RPM bands for each layer: fade in from lo, peak at center, fade out at hi. */
    public enum Layer {
        /**
         * Bands overlap so neighbours crossfade, e.g. at 5750 RPM IDLE = (7000-5750)/3000 ≈ 0.42
         * and LOW = (5750-4000)/3500 = 0.5.
         */
        IDLE(0, 4000, 7000, /* openLow */ true, /* openHigh */ false),
        LOW(4000, 7500, 11000, false, false),
        MID(7500, 11000, 14500, false, false),
        /**
         * With openHigh, HIGH holds 1.0 from 14500 upward, so its hi of 15000 never shapes the
         * fade.
         */
        HIGH(11000, 14500, 15000, false, /* openHigh */ true);

        private final double lo;
        private final double center;
        private final double hi;
        private final boolean openLow;
        private final boolean openHigh;

        Layer(double lo, double center, double hi, boolean openLow, boolean openHigh) {
            this.lo = lo;
            this.center = center;
            this.hi = hi;
            this.openLow = openLow;
            this.openHigh = openHigh;
        }

        /** Triangular crossfade contribution of this layer at the given RPM. */
        float volume(double rpm) {
            // Open ends keep full volume past the center: IDLE is 1.0 at 4000 RPM and below, HIGH
            // at 14500 and above.
            if (openLow && rpm <= center) return 1.0F;
            if (openHigh && rpm >= center) return 1.0F;
            // Bounds are exclusive, so exactly lo or hi gives 0.
            if (rpm <= lo || rpm >= hi) return 0.0F;
            if (rpm < center) return (float) ((rpm - lo) / (center - lo));
            return (float) ((hi - rpm) / (hi - center));
        }

        /** Pitch scales gently with RPM relative to the layer's center, clamped to a narrow range. */
        float pitch(double rpm) {
            // Center gives 1.0; e.g. IDLE at 0 RPM gives 0.65, clamped to 0.75, and HIGH at 15000
            // gives about 1.012. Every center is non-zero.
            float p = 1.0F + (float) ((rpm - center) / center) * 0.35F;
            return Mth.m_14036_(p, 0.75F, 1.4F);
        }
    }

    /** Master level for all engine layers. */
    private static final float MASTER_VOLUME = 0.70F;

    private final FormulaCarEntity car;
    private final Layer layer;
    private final boolean local;

    public EngineSoundInstance(FormulaCarEntity car, SoundEvent event, Layer layer, boolean local) {
        super(event, SoundSource.MASTER, RandomSource.m_216327_());
        this.car = car;
        this.layer = layer;
        this.local = local;
        // The starting 0.15 and 1.0 are replaced on the first m_7788_ by the layer's volume and
        // pitch.
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.15F;
        this.f_119574_ = 1.0F;

        // local is fixed for the instance's life; a driver change does not switch between 2D and
        // 3D.
        if (local) {
            // Occupied first-person car: listener-relative 2D sound without attenuation.
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119575_ = 0.0D;
            this.f_119576_ = 0.0D;
            this.f_119577_ = 0.0D;
        } else {
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = car.m_20185_();
            this.f_119576_ = car.m_20186_();
            this.f_119577_ = car.m_20189_();
        }
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // Once stopped, this instance is not restarted; the manager has to start new layers. A car
        // the manager dropped (out of hearing range) stops here too.
        if (car.m_213877_() || car.m_6688_() == null || !CarEngineSoundManager.isActive(car.m_19879_())) {
            m_119609_();
            return;
        }
        if (!local) {
            // Positioned sounds follow the car.
            this.f_119575_ = car.m_20185_();
            this.f_119576_ = car.m_20186_();
            this.f_119577_ = car.m_20189_();
        }
        double rpm = car.getEngineRpm();
        float volume = layer.volume(rpm);
        float pitch = layer.pitch(rpm);

        // Off throttle, lower volume and pitch slightly.
        if (car.getThrottle() <= 0F) {
            volume *= 0.72F;
            pitch *= 0.97F;
        }

        this.f_119573_ = volume * MASTER_VOLUME;
        this.f_119574_ = pitch;
    }
}
