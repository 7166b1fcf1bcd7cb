/*
 * Registers the car entity type in the formula_mc namespace through a deferred register, so
 * FORMULA_CAR resolves only after ENTITY_TYPES has been attached to the mod event bus.
 */
package com.welberio.formula_mc.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Deferred registration of the mod's entity types. */
public final class ModEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "formula_mc");

    public static final RegistryObject<EntityType<FormulaCarEntity>> FORMULA_CAR = ENTITY_TYPES.register("formula_car",
            () -> EntityType.Builder.<FormulaCarEntity>m_20704_(FormulaCarEntity::new, MobCategory.MISC)
                    .m_20699_(2.0f, 1.0f)
                    .m_20702_(10)
                    .m_20717_(1)
                    .m_20712_("formula_car"));

    private ModEntityTypes() {}
}
