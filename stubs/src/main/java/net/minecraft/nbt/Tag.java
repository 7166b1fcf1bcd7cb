// Plain stand-in of the host's API for this mod: Tag.
package net.minecraft.nbt;

/** A stored NBT value; only compounds are tags of their own in this stand-in. */
public interface Tag {
}
