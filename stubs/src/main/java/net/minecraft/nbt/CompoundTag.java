// Plain stand-in of the host's API for this mod: CompoundTag.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named values: numbers, strings, byte arrays and nested compounds. Getters of a missing key (or
 * a key of another kind) return 0, false, "", an empty array or a new empty compound.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CompoundTag() {}

    /** contains */
    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    /** remove */
    public void m_128473_(String key) {
        values.remove(key);
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        values.put(key, value);
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    /** putString */
    public void m_128359_(String key, String value) {
        // A null string is stored as given here, unlike the game, which refuses a null string.
        values.put(key, value);
    }

    /** put a nested tag; returns the value it replaced when that was a tag. */
    public Tag m_128365_(String key, Tag tag) {
        // Only a nested tag counts as a replaced tag here, so this returns null when the old value
        // was a number, string or byte array, unlike the game, where every stored value is a tag
        // and is returned.
        Object previous = values.put(key, tag);
        return previous instanceof Tag t ? t : null;
    }

    /** putBoolean (stored as a byte) */
    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    /** putByteArray */
    public void m_128382_(String key, byte[] value) {
        values.put(key, value);
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    /** getInt */
    public int m_128451_(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** getLong */
    public long m_128454_(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    /** getFloat */
    public float m_128457_(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    /** getDouble */
    public double m_128459_(String key) {
        return values.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    /** getString */
    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return values.get(key) instanceof byte[] b ? b : new byte[0];
    }

    /** getCompound */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return values.get(key) instanceof Number n && n.byteValue() != 0;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    /** Raw stored value (Number, String, byte[] or CompoundTag), or null. */
    public Object getRaw(String key) {
        return values.get(key);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof CompoundTag c) return c.copy();
        if (v instanceof byte[] b) return b.clone();
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || other.values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object mine = e.getValue();
            Object theirs = other.values.get(e.getKey());
            if (mine instanceof byte[] a && theirs instanceof byte[] b) {
                if (!Arrays.equals(a, b)) return false;
            } else if (!mine.equals(theirs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            h += e.getKey().hashCode() ^ (v instanceof byte[] b ? Arrays.hashCode(b) : v.hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        // Numbers print without their type suffixes, strings are quoted without escaping and byte
        // arrays show only their length, unlike the game's full tag text.
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append(e.getKey()).append(':');
            Object v = e.getValue();
            if (v instanceof String s) sb.append('"').append(s).append('"');
            else if (v instanceof byte[] b) sb.append("[B;").append(b.length).append(" bytes]");
            else sb.append(v);
        }
        return sb.append('}').toString();
    }
}
