// Plain stand-in of the host's API for this mod: CreativeModeTab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A creative inventory tab: the items it lists, in order. */
public class CreativeModeTab {
    private final DisplayItemsGenerator displayItems;

    private CreativeModeTab(Builder builder) {
        this.displayItems = builder.displayItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The listed items, one stack each, in the order the generator gives them. */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        if (displayItems != null) {
            displayItems.accept(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        }
        return items;
    }

    public static class Builder {
        private DisplayItemsGenerator displayItems;

        public Builder m_257941_(Component title) {
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    /** Lists a tab's items into an output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Receives a tab's items in order. */
    @FunctionalInterface
    public interface Output {
        void m_246326_(Item item);
    }

    /** What the tab is listed for. */
    public static class ItemDisplayParameters {
    }
}
