package com.welberio.formula_mc.client.sound;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.sound.ModSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Starts engine sound layers for driven cars near the client player.
 *
 * <p>Locally driven Formula cars play as non-positional 2D sound. Other cars within hearing range
 * use world-positioned 3D audio.
 */
@Mod.EventBusSubscriber(modid = "formula_mc", value = Dist.CLIENT)
public final class CarEngineSoundManager {
    /**
     * Distance used to widen the query box around the player; cars outside it are not started and
     * are dropped from ACTIVE.
     */
    private static final double HEARING_RANGE = 64.0D;

    /** Cars currently playing on this client, keyed by entity id to avoid duplicate layers. */
    private static final Set<Integer> ACTIVE = new HashSet<>();

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handle each tick once, at END only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skip while there is no level or player, or m_91104_() is true; only a missing level
        // clears ACTIVE, so ids from a previous level cannot block cars that reuse them.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            if (mc.f_91073_ == null) ACTIVE.clear();
            return;
        }

        List<FormulaCarEntity> cars = mc.f_91073_.m_6443_(
            FormulaCarEntity.class,
            mc.f_91074_.m_20191_().m_82400_(HEARING_RANGE),
            car -> car.m_6688_() != null
        );

        Set<Integer> heard = new HashSet<>();
        for (FormulaCarEntity car : cars) {
            heard.add(car.m_19879_());
            // add() is false for ids already playing, so each car gets its four layers once while
            // it stays in range.
            if (ACTIVE.add(car.m_19879_())) {
                startEngine(mc, car);
            }
        }
        // Ids not found this tick are forgotten and their layers stop, so a car that returns to
        // range or gets a driver again starts new layers.
        ACTIVE.retainAll(heard);
    }

    /** Whether the car with this id still has its layers; EngineSoundInstance stops once it has not. */
    static boolean isActive(int carId) {
        return ACTIVE.contains(carId);
    }

    /**
     * All four layers start together, and each layer's band sets how loud it is; local is decided
     * once, here.
     */
    private static void startEngine(Minecraft mc, FormulaCarEntity car) {
        boolean local = car.m_6688_() == mc.f_91074_;
        mc.m_91106_().m_120367_(new EngineSoundInstance(car, ModSounds.ENGINE_IDLE.get(), EngineSoundInstance.Layer.IDLE, local));
        mc.m_91106_().m_120367_(new EngineSoundInstance(car, ModSounds.ENGINE_LOW.get(), EngineSoundInstance.Layer.LOW, local));
        mc.m_91106_().m_120367_(new EngineSoundInstance(car, ModSounds.ENGINE_MID.get(), EngineSoundInstance.Layer.MID, local));
        mc.m_91106_().m_120367_(new EngineSoundInstance(car, ModSounds.ENGINE_HIGH.get(), EngineSoundInstance.Layer.HIGH, local));
    }

    private CarEngineSoundManager() {}
}
