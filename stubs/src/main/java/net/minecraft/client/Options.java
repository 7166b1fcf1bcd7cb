// Plain stand-in of the host's API for this mod: Options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/** Client options: the movement keys, the camera view key, the camera view and the field of view. */
public class Options {
    private static final String MOVEMENT = "key.categories.movement";

    /** Forward (W). */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, MOVEMENT);
    /** Left (A). */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, MOVEMENT);
    /** Back (S). */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, MOVEMENT);
    /** Right (D). */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, MOVEMENT);
    /** Toggle perspective (F5): each click moves the view on to the next camera type. */
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F5, "key.categories.misc");

    /** Mappings shown in the controls screen: the keys above plus those mods register. */
    private final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92085_, f_92086_, f_92087_, f_92088_,
            keyTogglePerspective));

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private double fov = 70.0;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public double getFov() {
        return fov;
    }

    /** Adds a mapping to the controls list once. */
    public void addKeyMapping(KeyMapping mapping) {
        if (!keyMappings.contains(mapping)) {
            keyMappings.add(mapping);
        }
    }
}
