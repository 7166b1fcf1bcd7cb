/*
 * Builds the tooltip for a tire item tied to one TireCompound. The marking name is coloured with
 * the compound's RGB value, grip is printed as a number, and the wear text is a translation picked
 * by the compound key. Rain tires get two extra warning lines, and every tire ends with an install
 * hint.
 */
package com.welberio.formula_mc.item;

import com.welberio.formula_mc.physics.TireCompound;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Tire item of one TireCompound; its tooltip shows the marking, grip and wear of the compound. */
public class FormulaTireItem extends Item {
    private final TireCompound compound;

    public FormulaTireItem(Properties properties, TireCompound compound) {
        super(properties);
        this.compound = compound;
    }

    public TireCompound getCompound() {
        return compound;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        // Starting from the empty style and setting only the text colour gives the marking name
        // the compound colour while the label before it stays gray.
        Style markingStyle = Style.f_131099_
                .m_131148_(TextColor.m_131266_(compound.marking().rgb));
        tooltip.add(Component.m_237115_("tooltip.formula_mc.tire.marking")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237115_(
                        "tooltip.formula_mc.tire.marking." + compound.key())
                        .m_130948_(markingStyle)));
        tooltip.add(line("tooltip.formula_mc.tire.grip",
                String.format(Locale.ROOT, "%.2f", compound.dryGrip())));
        tooltip.add(line("tooltip.formula_mc.tire.wear",
                Component.m_237115_("tooltip.formula_mc.tire.wear." + compound.key())));
        if (compound.rainTire()) {
            tooltip.add(Component.m_237115_("tooltip.formula_mc.tire.rain_use")
                    .m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237115_("tooltip.formula_mc.tire.overheat_warn")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        tooltip.add(Component.m_237115_("tooltip.formula_mc.tire.install_hint")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /**
     * The two overloads differ only in the value: a raw string becomes literal white text, while a
     * Component is appended unchanged and keeps its own style.
     */
    private static MutableComponent line(String labelKey, String value) {
        return Component.m_237115_(labelKey).m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(ChatFormatting.WHITE));
    }

    private static MutableComponent line(String labelKey, Component value) {
        return Component.m_237115_(labelKey).m_130940_(ChatFormatting.GRAY).m_7220_(value);
    }
}
