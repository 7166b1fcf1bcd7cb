/*
 * Remaps entity and item ids in the formula_mc namespace that the registries report as missing
 * onto entries that are registered now. The old car id goes to the formula car entity type. The
 * old helmet id goes to the racing driver helmet. Item ids with the old tire prefix go to the tire
 * item for the compound named by the rest of the id.
 */
package com.welberio.formula_mc.registry;

import com.welberio.formula_mc.entity.ModEntityTypes;
import com.welberio.formula_mc.item.ModItems;
import com.welberio.formula_mc.physics.TireCompound;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * Remaps registry ids that are no longer registered to their current entries.
 */
@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegacyRegistryMappings {
    private static final String LEGACY_CAR_ID = "formula1_car";
    private static final String LEGACY_TIRE_PREFIX = "f1_tire_";
    private static final String LEGACY_HELMET_ID = "red_bull_helmet";

    private LegacyRegistryMappings() {
    }

    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        // Only mappings from the formula_mc namespace are visited, so ids from other namespaces
        // are never touched here.
        for (MissingMappingsEvent.Mapping<EntityType<?>> mapping : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, "formula_mc")) {
            if (mapping.getKey().m_135815_().equals(LEGACY_CAR_ID)) {
                mapping.remap(ModEntityTypes.FORMULA_CAR.get());
            }
        }

        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(ForgeRegistries.Keys.ITEMS, "formula_mc")) {
            String path = mapping.getKey().m_135815_();
            if (path.equals(LEGACY_HELMET_ID)) {
                mapping.remap(ModItems.RACING_DRIVER_HELMET.get());
                continue;
            }
            if (!path.startsWith(LEGACY_TIRE_PREFIX)) {
                continue;
            }
            // The prefix is 8 characters long, so a path of f1_tire_soft passes the key soft to
            // byKey.
            TireCompound compound = TireCompound.byKey(path.substring(LEGACY_TIRE_PREFIX.length()));
            // A suffix that byKey does not recognise returns null, and that mapping is left
            // without a remap.
            if (compound != null) {
                mapping.remap(ModItems.tire(compound));
            }
        }
    }
}
