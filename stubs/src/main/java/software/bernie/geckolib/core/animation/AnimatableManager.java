// Plain stand-in of the host's API for this mod: AnimatableManager.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** The animation state of one animatable: the controllers it registered. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final List<Object> controllers = new ArrayList<>();

    /** Asks the animatable to register its controllers. */
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public List<Object> getControllers() {
        return Collections.unmodifiableList(controllers);
    }

    /** Where an animatable adds its controllers. */
    public static final class ControllerRegistrar {
        private final List<Object> controllers;

        public ControllerRegistrar(List<Object> controllers) {
            this.controllers = controllers;
        }

        /** Adds controllers. */
        public ControllerRegistrar add(Object... controllers) {
            Collections.addAll(this.controllers, controllers);
            return this;
        }
    }
}
