/*
 * Turns presses of the REMOVE_WHEEL key into at most one ServerboundRemoveWheelPacket per client
 * tick. A car the player sits on is targeted first; otherwise the nearest FormulaCarEntity within
 * SEARCH_RADIUS is chosen, and only target.m_19879_() goes to the server.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundRemoveWheelPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "formula_mc", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WheelKeyHandler {

    /** Raggio di ricerca della car piu vicina. */
    private static final double SEARCH_RADIUS = 6.0;

    private WheelKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the key is checked once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        boolean pressed = false;
        // Draining every queued report in this loop makes several presses within one tick send a
        // single packet.
        while (ModKeyMappings.REMOVE_WHEEL.m_90859_()) {
            pressed = true;
        }
        if (!pressed) return;

        FormulaCarEntity target = null;

        // Se sei salito sulla car, hai precedenza su quella.
        if (mc.f_91074_.m_20202_() instanceof FormulaCarEntity ridden) {
            target = ridden;
        } else {
            // Altrimenti pesca la car piu vicina entro il raggio.
            double bestSq = SEARCH_RADIUS * SEARCH_RADIUS;
            for (FormulaCarEntity car : mc.f_91073_.m_45976_(
                    FormulaCarEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS)
            )) {
                double distanceSq = car.m_20280_(mc.f_91074_);
                if (distanceSq < bestSq) {
                    bestSq = distanceSq;
                    target = car;
                }
            }
        }

        // When no car qualifies, nothing is sent.
        if (target != null) {
            ModNetwork.CHANNEL.sendToServer(
                    new ServerboundRemoveWheelPacket(target.m_19879_())
            );
        }
    }
}
