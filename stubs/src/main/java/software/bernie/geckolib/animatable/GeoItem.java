// Plain stand-in of the host's API for this mod: GeoItem.
package software.bernie.geckolib.animatable;

/** An item GeckoLib draws (here: armor). */
public interface GeoItem extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
