/*
 * Defines a helmet armor item on the iron armor material that keeps a texture name and is drawn by
 * a GeckoLib armor renderer instead of the standard armor model. The client extension creates a
 * RacingDriverHelmetRenderer on first use. It re-prepares that one instance with the wearer,
 * stack, slot and original model before returning it. No animation controllers are registered.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.client.renderer.armor.RacingDriverHelmetRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RacingDriverHelmetItem extends ArmorItem implements GeoItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set once in the constructor. The only read in this class is getTextureName.
     */
    private final String textureName;

    public RacingDriverHelmetItem(String textureName, Properties props) {
        super(ArmorMaterials.IRON, Type.HELMET, props);
        this.textureName = textureName;
    }

    public String getTextureName() {
        return textureName;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Null until the first model request, then reused for every later wearer and stack
            // served by this extension.
            private GeoArmorRenderer<RacingDriverHelmetItem> renderer;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                if (renderer == null) {
                    renderer = new RacingDriverHelmetRenderer();
                }
                // Needed on every call because the renderer is shared. Skipping it would leave the
                // entity, stack and slot from the previous call in place.
                renderer.prepForRender(living, stack, slot, original);
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // no animations
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
