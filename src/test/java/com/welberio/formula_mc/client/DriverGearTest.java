package com.welberio.formula_mc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.item.RacingDriverHelmetItem;
import com.welberio.formula_mc.item.RacingDriverSuitItem;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.CameraType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** J21 and the gear part of J20: helmets and suits are put on and drawn on the player. */
class DriverGearTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
        host.client.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Each piece, used in the air, goes on in its slot; the next frame draws it on the player with its
     * own texture: a helmet shows the head bone, a suit every bone but the head.
     */
    @Test
    void eachHelmetAndSuitIsWornAndDrawnWithItsTextureAndSlotBones() {
        int pieces = 0;
        for (ResourceLocation id : ForgeRegistries.ITEMS.getKeys()) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            boolean helmet = item instanceof RacingDriverHelmetItem;
            if (!helmet && !(item instanceof RacingDriverSuitItem)) {
                continue;
            }
            EquipmentSlot slot = helmet ? EquipmentSlot.HEAD : EquipmentSlot.CHEST;
            host.give(id.toString(), 1);
            host.useItem();
            assertEquals(item, host.localPlayer.getItemBySlot(slot).m_41720_(), id.toString());
            assertTrue(host.localPlayer.getItemBySlot(EquipmentSlot.MAINHAND).m_41619_());
            String texture = "formula_mc:textures/item/armor/" + id.m_135815_() + ".png";
            assertTrue(getClass().getResource("/assets/formula_mc/textures/item/armor/" + id.m_135815_() + ".png") != null);
            assertEquals(List.of("# Dev " + (helmet ? "head armour: " + texture + " [armorHead]" : "chest armour: " + texture
                    + " [armorBody, armorRightArm, armorLeftArm, armorRightLeg, armorLeftLeg, armorRightBoot, armorLeftBoot]")),
                    host.hud().stream().filter(line -> line.startsWith("# ")).toList());
            host.player.setItemSlot(slot, ItemStack.f_41583_);
            pieces++;
        }
        assertEquals(22, pieces);
    }
}
