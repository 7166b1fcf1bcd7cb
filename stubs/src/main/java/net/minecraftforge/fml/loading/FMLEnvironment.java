// Plain stand-in of the host's API for this mod: FMLEnvironment (the current physical side).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * The stand-in runs one process that holds both the client and the integrated server, so the
 * current dist is {@link Dist#CLIENT} unless the host sets it otherwise.
 */
public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
