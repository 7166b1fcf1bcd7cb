// Plain stand-in of the host's API for this mod: KeyMapping.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named binding of one key. Every mapping created is kept in a static list (a later mapping
 * with the same name replaces the earlier one), so the host can press and release keys by code
 * (one key may drive several mappings) or a mapping by its name.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = keyCode;
        this.category = category;
        synchronized (ALL) {
            ALL.remove(name);
            ALL.put(name, this);
        }
    }

    /** Whether the key is held down now. */
    public boolean m_90857_() {
        return down;
    }

    /** Takes one queued press; false once every press has been taken. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Sets the held state; going from up to down queues one press. */
    public void setDown(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public int getKey() {
        return key;
    }

    /** Drops queued presses and releases the key. */
    public void reset() {
        clickCount = 0;
        down = false;
    }

    /** Every mapping created so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
        }
    }

    /** Presses or releases every mapping bound to the key code; returns how many it reached. */
    public static int setKeyDown(int keyCode, boolean down) {
        int count = 0;
        for (KeyMapping mapping : all()) {
            if (mapping.key == keyCode) {
                mapping.setDown(down);
                count++;
            }
        }
        return count;
    }

    /** The mapping with the full name ("key.formula_mc.gear_up") or its last part ("gear_up"), or null. */
    public static KeyMapping byName(String name) {
        List<KeyMapping> all = all();
        for (KeyMapping mapping : all) {
            if (mapping.name.equals(name)) {
                return mapping;
            }
        }
        for (KeyMapping mapping : all) {
            if (mapping.name.endsWith("." + name)) {
                return mapping;
            }
        }
        return null;
    }

    /** Releases every mapping and drops queued presses. */
    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.reset();
        }
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "=" + key + (down ? " (down)" : "");
    }
}
