// Plain stand-in of the host's API for this mod: GeckoLib.
package software.bernie.geckolib;

/** GeckoLib's entry point; mods call {@link #initialize()} once while loading. */
public class GeckoLib {
    public static synchronized void initialize() {
    }
}
