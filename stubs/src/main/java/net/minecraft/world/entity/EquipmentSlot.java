// Plain stand-in of the host's API for this mod: EquipmentSlot.
package net.minecraft.world.entity;

/** Hand and armour slots. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD;

    public boolean isArmor() {
        return this != MAINHAND && this != OFFHAND;
    }
}
