// Plain stand-in of the host's API for this mod: GeckoLibUtil.
package software.bernie.geckolib.util;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.InstancedAnimatableInstanceCache;

/** Helpers for animatables. */
public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    /** A new animation cache for the animatable. */
    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new InstancedAnimatableInstanceCache();
    }
}
