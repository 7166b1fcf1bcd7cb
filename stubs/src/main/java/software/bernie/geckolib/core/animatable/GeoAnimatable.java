// Plain stand-in of the host's API for this mod: GeoAnimatable.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something GeckoLib draws and animates. */
public interface GeoAnimatable {
    /** Adds the animation controllers of this object. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    /** The per-object animation state cache. */
    AnimatableInstanceCache getAnimatableInstanceCache();
}
