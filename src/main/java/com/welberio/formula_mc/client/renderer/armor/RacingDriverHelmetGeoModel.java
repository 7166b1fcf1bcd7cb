/*
 * Gives GeckoLib the geometry, texture and animation files for the racing driver helmet item. The
 * model and animation locations are built once as constants and shared by every helmet. The
 * texture is rebuilt on each call from the item's getTextureName, so helmet variants can share one
 * geometry and animation while showing different skins.
 */
package com.welberio.formula_mc.client.renderer.armor;

import com.welberio.formula_mc.item.RacingDriverHelmetItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Binds the Racing Driver Helmet's .geo.json, per-item texture, and animation. */
public final class RacingDriverHelmetGeoModel extends GeoModel<RacingDriverHelmetItem> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
        "formula_mc",
        "geo/item/armor/racing_driver_helmet.geo.json"
    );
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
        "formula_mc",
        "animations/item/armor/racing_driver_helmet.animation.json"
    );

    @Override
    public ResourceLocation getModelResource(RacingDriverHelmetItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RacingDriverHelmetItem animatable) {
        // The path comes from the item on every call rather than a cached constant; for example, a
        // texture name of blue resolves to formula_mc:textures/item/armor/blue.png.
        return ResourceLocation.fromNamespaceAndPath(
            "formula_mc",
            "textures/item/armor/" + animatable.getTextureName() + ".png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(RacingDriverHelmetItem animatable) {
        return ANIMATION;
    }
}
