// Plain stand-in of the host's API for this mod: AnimatableInstanceCache.
package software.bernie.geckolib.core.animatable.instance;

/** The animation state of one animatable: none, as the stand-in plays no animations. */
public abstract class AnimatableInstanceCache {
}
