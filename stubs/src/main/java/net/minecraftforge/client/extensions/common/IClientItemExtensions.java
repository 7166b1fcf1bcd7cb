// Plain stand-in of the host's API for this mod: IClientItemExtensions.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks an item may supply, such as the model its armor is drawn with. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The model the armor is drawn with; the default keeps the original. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
                                                   EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }

    /** The extensions of the stack's item, asked from the item once and then kept. */
    static IClientItemExtensions of(ItemStack stack) {
        return Holder.BY_ITEM.computeIfAbsent(stack.m_41720_(), item -> {
            IClientItemExtensions[] given = {DEFAULT};
            item.initializeClient(extensions -> given[0] = extensions);
            return given[0];
        });
    }

    /** The kept extensions per item. */
    final class Holder {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new ConcurrentHashMap<>();

        private Holder() {
        }
    }
}
