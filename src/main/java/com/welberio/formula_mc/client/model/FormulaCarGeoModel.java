/*
 * Supplies GeckoLib with what it needs to draw a FormulaCarEntity: geometry and animation files
 * shared by every car, and a texture chosen per entity from its skin.
 */
package com.welberio.formula_mc.client.model;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeoModel per l'entita {@link FormulaCarEntity}.
 *
 * <p>La texture viene presa dalla skin dell'entita. Path delle risorse:
 * <pre>
 * assets/formula_mc/geo/formula_car.geo.json
 * assets/formula_mc/animations/formula_car.animation.json
 * </pre>
 */
public class FormulaCarGeoModel extends GeoModel<FormulaCarEntity> {

    /**
     * Built once and returned unchanged for any entity, so all cars share one geometry file and
     * one animation file.
     */
    private static final ResourceLocation MODEL_LOCATION =
            ResourceLocation.fromNamespaceAndPath("formula_mc", "geo/formula_car.geo.json");
    private static final ResourceLocation ANIMATION_LOCATION =
            ResourceLocation.fromNamespaceAndPath("formula_mc", "animations/formula_car.animation.json");

    @Override
    public ResourceLocation getModelResource(FormulaCarEntity animatable) {
        return MODEL_LOCATION;
    }

    /**
     * Unlike the two constants, the texture is read from the entity on every call, so a change to
     * a car's skin shows up the next time this is called, without rebuilding the model.
     */
    @Override
    public ResourceLocation getTextureResource(FormulaCarEntity animatable) {
        return animatable.getSkin().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(FormulaCarEntity animatable) {
        return ANIMATION_LOCATION;
    }
}
