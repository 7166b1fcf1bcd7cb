/*
 * Declares the mod's engine sound events on a deferred register and attaches that register to the
 * mod event bus.
 */
package com.welberio.formula_mc.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * This field must stay above the RegistryObject fields, because their static initialisers call
     * register, which reads it.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "formula_mc");

    public static final RegistryObject<SoundEvent> ENGINE_IDLE = register("formula_engine_idle");
    public static final RegistryObject<SoundEvent> ENGINE_LOW = register("formula_engine_low");
    public static final RegistryObject<SoundEvent> ENGINE_MID = register("formula_engine_mid");
    public static final RegistryObject<SoundEvent> ENGINE_HIGH = register("formula_engine_high");

    private static RegistryObject<SoundEvent> register(String name) {
        // The supplier runs only when the register fires, and it builds the id from the same name
        // used as the registry key.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("formula_mc", name)));
    }

    /**
     * Until this is called with the mod bus, none of the sound events above are registered.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }

    private ModSounds() {
    }
}
