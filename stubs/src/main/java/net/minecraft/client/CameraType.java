// Plain stand-in of the host's API for this mod: CameraType.
package net.minecraft.client;

/** The three camera views the client cycles through. */
public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    /** Whether this is the first-person view. */
    public boolean m_90612_() {
        return firstPerson;
    }
}
