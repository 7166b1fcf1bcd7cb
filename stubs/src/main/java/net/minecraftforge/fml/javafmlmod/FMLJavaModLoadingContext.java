// Plain stand-in of the host's API for this mod: FMLJavaModLoadingContext.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Gives the mod being constructed its mod bus; the host may set a fresh bus per boot. */
public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static IEventBus modEventBus = new EventBus("mod");

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Plain hook for the host: the bus {@link #getModEventBus()} returns from now on. */
    public static void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }
}
