// Plain stand-in of the host's API for this mod: GeoEntity.
package software.bernie.geckolib.animatable;

/** An entity GeckoLib draws. */
public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
