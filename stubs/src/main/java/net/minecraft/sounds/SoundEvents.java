// Plain stand-in of the host's API for this mod: SoundEvents.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod plays. Their locations are the stand-in's own. */
public class SoundEvents {
    public static final SoundEvent f_12013_ = vanilla("f_12013_");
    public static final SoundEvent f_12016_ = vanilla("f_12016_");
    public static final SoundEvent f_12019_ = vanilla("f_12019_");

    private static SoundEvent vanilla(String field) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "standin." + field));
    }
}
