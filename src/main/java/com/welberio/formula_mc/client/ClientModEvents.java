/*
 * Registers on the mod event bus, client side only, the renderer for the formula car entity and
 * the HUD overlay. The renderer is built through FormulaCarRenderer's constructor, and
 * FormulaHud.INSTANCE is registered under the id formula_hud so it is drawn above the hotbar
 * overlay.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.client.renderer.FormulaCarRenderer;
import com.welberio.formula_mc.entity.ModEntityTypes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.FORMULA_CAR.get(), FormulaCarRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "formula_hud", FormulaHud.INSTANCE);
    }
}
