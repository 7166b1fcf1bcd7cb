package com.welberio.formula_mc.client.renderer.armor;

import com.welberio.formula_mc.item.RacingDriverHelmetItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** GeckoLib armor renderer for the Racing Driver Helmet. */
public final class RacingDriverHelmetRenderer extends GeoArmorRenderer<RacingDriverHelmetItem> {
    /**
     * Each renderer gets its own model instance, which picks the texture per rendered item.
     */
    public RacingDriverHelmetRenderer() {
        super(new RacingDriverHelmetGeoModel());
    }
}
