// Plain stand-in of the host's API for this mod: InstancedAnimatableInstanceCache.
package software.bernie.geckolib.core.animatable.instance;

/** The cache {@code GeckoLibUtil} makes. */
public class InstancedAnimatableInstanceCache extends AnimatableInstanceCache {
}
