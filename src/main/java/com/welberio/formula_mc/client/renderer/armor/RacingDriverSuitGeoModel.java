/*
 * Gives GeckoLib the geometry, animation and texture files for the racing driver suit item. The
 * geometry and animation are fixed constants shared by every suit. The texture is resolved per
 * item from getTextureName, so suit variants differ only in their skin.
 */
package com.welberio.formula_mc.client.renderer.armor;

import com.welberio.formula_mc.item.RacingDriverSuitItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Binds the Racing Driver Suit's .geo.json, per-item texture, and animation. */
public final class RacingDriverSuitGeoModel extends GeoModel<RacingDriverSuitItem> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
        "formula_mc",
        "geo/item/armor/racing_driver_suit.geo.json"
    );
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
        "formula_mc",
        "animations/item/armor/racing_driver_suit.animation.json"
    );

    @Override
    public ResourceLocation getModelResource(RacingDriverSuitItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RacingDriverSuitItem animatable) {
        // A suit whose texture name is red maps to formula_mc:textures/item/armor/red.png. A name
        // with characters that a resource path rejects would fail here.
        return ResourceLocation.fromNamespaceAndPath(
            "formula_mc",
            "textures/item/armor/" + animatable.getTextureName() + ".png"
        );
    }

    @Override
    public ResourceLocation getAnimationResource(RacingDriverSuitItem animatable) {
        return ANIMATION;
    }
}
