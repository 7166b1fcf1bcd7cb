/*
 * Sets up the mod once, when Forge calls the constructor of this @Mod-annotated class. It
 * initializes GeckoLib, attaches the block, entity-type, item and creative-tab deferred registers
 * and the sounds to the mod event bus, sets up the network channel, and registers the common
 * config spec from FormulaConfig.
 */
package com.welberio.formula_mc;

import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.entity.ModEntityTypes;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.sound.ModSounds;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import software.bernie.geckolib.GeckoLib;

/**
 * Точка входа мода.
 *
 * <p>Здесь только фаза загрузки: инициализация GeckoLib, регистрация
 * DeferredRegister'ов, звуков, сетевого канала и конфига.</p>
 */
@Mod(WelbeRio.MODID)
public class WelbeRio {

    public static final String MODID = "formula_mc";

    private static final Logger LOGGER = LogUtils.getLogger();

    public WelbeRio() {
        LOGGER.info("Formula initializing (mod id: {})", MODID);

        GeckoLib.initialize();

        // Deferred registers only add their entries once attached to the mod event bus, so every
        // register below receives this bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModBlocks.BLOCKS.register(modBus);
        ModEntityTypes.ENTITY_TYPES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModItems.CREATIVE_TABS.register(modBus);

        ModSounds.register(modBus);
        // Unlike the registers above, network setup takes no event bus.
        ModNetwork.register();

        // Общий конфиг (config/), см. FormulaConfig.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, FormulaConfig.COMMON_SPEC);
    }
}
