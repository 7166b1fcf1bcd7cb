// Plain stand-in of the host's API for this mod: AnimatableManager.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The animation state of one animatable; only its registrar type is used. */
public class AnimatableManager<T extends GeoAnimatable> {
    /** Where an animatable adds its controllers. */
    public static final class ControllerRegistrar {
    }
}
