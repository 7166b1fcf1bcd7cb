// Plain stand-in of the host's API for this mod: ModLoadingContext.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Remembers the configs the mod registers while it is constructed; the host then loads or writes
 * them with {@link ModConfig#loadAll(java.nio.file.Path)}.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config named {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, getActiveNamespace() + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(spec, fileName));
    }

    /**
     * The {@link Mod} value of the nearest caller class that carries one (the mod's constructor),
     * or "minecraft".
     */
    public String getActiveNamespace() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames
                        .map(frame -> frame.getDeclaringClass().getAnnotation(Mod.class))
                        .filter(mod -> mod != null)
                        .map(Mod::value)
                        .findFirst())
                .orElse("minecraft");
    }

    /** Every config registered so far, in registration order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
