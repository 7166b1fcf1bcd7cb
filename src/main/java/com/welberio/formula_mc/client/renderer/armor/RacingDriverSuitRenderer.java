/*
 * Draws the racing driver suit through GeckoLib, using the suit geo model. It overrides the
 * per-slot bone visibility so that the body, arms, legs and boots are all drawn from the chest
 * slot alone.
 */
package com.welberio.formula_mc.client.renderer.armor;

import com.welberio.formula_mc.item.RacingDriverSuitItem;

import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** GeckoLib armor renderer for the Racing Driver Suit. */
public final class RacingDriverSuitRenderer extends GeoArmorRenderer<RacingDriverSuitItem> {
    public RacingDriverSuitRenderer() {
        super(new RacingDriverSuitGeoModel());
    }

    @Override
    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        // Render every suit part on the chest layer only.
        setAllBonesVisible(false);
        // Every bone was hidden first, so on any other slot the suit draws nothing and each part
        // appears only once.
        if (currentSlot != EquipmentSlot.CHEST) {
            return;
        }
        setBoneVisible(this.body, true);
        setBoneVisible(this.rightArm, true);
        setBoneVisible(this.leftArm, true);
        // The leg and boot bones normally belong to the legs and feet slots; here they are shown
        // on the chest pass, while the head bone stays hidden.
        setBoneVisible(this.rightLeg, true);
        setBoneVisible(this.leftLeg, true);
        setBoneVisible(this.rightBoot, true);
        setBoneVisible(this.leftBoot, true);
    }
}
