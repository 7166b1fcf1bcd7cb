// Plain stand-in of the host's API for this mod: Inventory.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

/**
 * A player's slots: 36 main slots (0-8 the hotbar), 4 armour slots (36-39) and the off hand (40).
 */
public class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = 36;
    public static final int OFFHAND_SLOT = 40;
    private static final int SIZE = 41;

    private final ItemStack[] slots = new ItemStack[SIZE];
    /** Selected hotbar slot (0-8). */
    public int selected;

    public Inventory() {
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    /** getContainerSize */
    public int m_6643_() {
        return SIZE;
    }

    /** getItem, EMPTY for an unknown slot. */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < SIZE ? slots[slot] : ItemStack.f_41583_;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) {
            slots[slot] = stack == null ? ItemStack.f_41583_ : stack;
            m_6596_();
        }
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return slots[selected];
    }

    public ItemStack getOffhand() {
        return slots[OFFHAND_SLOT];
    }

    /** setChanged */
    public void m_6596_() {
    }

    /**
     * add: merges the stack into matching stacks (selected slot and off hand first, then the main
     * slots), then into the first empty main slot. What is taken leaves the given stack; true when
     * all of it was taken.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        mergeInto(selected, stack);
        mergeInto(OFFHAND_SLOT, stack);
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            mergeInto(slot, stack);
        }
        while (!stack.m_41619_()) {
            int free = freeSlot();
            if (free < 0) {
                break;
            }
            int amount = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack placed = stack.copy();
            placed.setCount(amount);
            slots[free] = placed;
            stack.setCount(stack.getCount() - amount);
        }
        m_6596_();
        return stack.m_41619_();
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack existing = slots[slot];
        if (stack.m_41619_() || existing.m_41619_() || !ItemStack.isSameItemSameTags(existing, stack)) {
            return;
        }
        int room = existing.getMaxStackSize() - existing.getCount();
        if (room <= 0) {
            return;
        }
        int moved = Math.min(room, stack.getCount());
        existing.setCount(existing.getCount() + moved);
        stack.setCount(stack.getCount() - moved);
    }

    /** First empty main slot, or -1. */
    public int freeSlot() {
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            if (slots[slot].m_41619_()) {
                return slot;
            }
        }
        return -1;
    }
}
