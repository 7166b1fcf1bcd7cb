package com.welberio.formula_mc.client.model;

import com.welberio.formula_mc.entity.FormulaCarEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Modello GeckoLib delle 4 ruote. Il render layer riusa il baked model e
 * applica a runtime le rotazioni dei bone.
 *
 * <p>La texture di default e' quella media; il render layer la sostituisce
 * con quella del compound montato.
 *
 * <p>L'animazione riusa il file del chassis
 * ({@code formula_car.animation.json}) per non duplicarlo.
 */
public class FormulaWheelsGeoModel extends GeoModel<FormulaCarEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "formula_mc", "geo/wheels.geo.json");
    /**
     * This is only the default texture; the wheel layer builds its own per-compound render type
     * and never asks this model for a texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "formula_mc", "textures/wheels/medium_wheel.png");
    /**
     * This is the chassis animation file, so moving or renaming it affects both models.
     */
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "formula_mc", "animations/formula_car.animation.json");

    @Override
    public ResourceLocation getModelResource(FormulaCarEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FormulaCarEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FormulaCarEntity animatable) {
        return ANIMATION;
    }
}
