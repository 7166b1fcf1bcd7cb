// Plain stand-in of the host's API for this mod: GeoBone.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One bone of a baked model: a name, its place in the tree, rotation and visibility. */
public class GeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private boolean hidden;
    private boolean childrenHidden;
    private float rotX;
    private float rotY;
    private float rotZ;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<GeoBone> getChildBones() {
        return Collections.unmodifiableList(children);
    }

    void addChild(GeoBone child) {
        children.add(child);
    }

    /** Hides or shows this bone and everything under it. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        this.childrenHidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isHidingChildren() {
        return childrenHidden;
    }

    /** Rotation about X, radians. */
    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    /** Rotation about Y, radians. */
    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    /** Rotation about Z, radians. */
    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + (hidden ? ", hidden" : "") + "]";
    }
}
