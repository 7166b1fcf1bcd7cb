// Plain stand-in of the host's API for this mod: MinecraftForge (holder of the FORGE bus).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The FORGE bus: game events (ticks, commands, players, server lifecycle). */
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    private MinecraftForge() {
    }
}
