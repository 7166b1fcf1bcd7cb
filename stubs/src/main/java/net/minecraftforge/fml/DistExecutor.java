// Plain stand-in of the host's API for this mod: DistExecutor.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Runs code only on the given physical side ({@link FMLEnvironment#dist}). */
public final class DistExecutor {
    private DistExecutor() {
    }

    /** Runs the supplied runnable when {@code dist} is the current side; otherwise does nothing. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
