// Plain stand-in of the host's API for this mod: ItemStack.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/** A count of one item, with an optional tag. */
public final class ItemStack {
    /** The empty stack; it never changes. */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** The item, or null for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? null : item;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || count <= 0;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int getCount() {
        return m_41619_() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void m_41774_(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return item == null ? 64 : item.getMaxStackSize();
    }

    /** The tag, or null when the stack has none. */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** The tag, created empty when the stack has none. */
    public CompoundTag m_41784_() {
        if (tag == null && this != f_41583_) {
            tag = new CompoundTag();
        }
        return tag == null ? new CompoundTag() : tag;
    }

    public void setTag(CompoundTag tag) {
        if (this != f_41583_) {
            this.tag = tag;
        }
    }

    public ItemStack copy() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public static boolean isSameItemSameTags(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() {
        return getCount() + " " + (item == null ? "air" : item);
    }
}
