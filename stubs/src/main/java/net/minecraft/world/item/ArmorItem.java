// Plain stand-in of the host's API for this mod: ArmorItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An item worn in one armor slot. */
public class ArmorItem extends Item {
    private final Type type;

    public ArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    /** Use in the air: puts the held piece on in its slot, and what was worn there into the hand. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack worn = player.getItemBySlot(type.getSlot());
        player.setItemSlot(type.getSlot(), held);
        player.setItemInHand(hand, worn);
        return InteractionResultHolder.m_19092_(worn, level.f_46443_);
    }

    /** The piece of armor. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }
    }
}
