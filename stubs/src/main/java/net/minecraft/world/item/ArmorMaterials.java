// Plain stand-in of the host's API for this mod: ArmorMaterials.
package net.minecraft.world.item;

/** What armor is made of. */
public enum ArmorMaterials {
    LEATHER,
    IRON
}
