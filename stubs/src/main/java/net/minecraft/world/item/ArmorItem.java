// Plain stand-in of the host's API for this mod: ArmorItem.
package net.minecraft.world.item;

/** An item worn in one armor slot. */
public class ArmorItem extends Item {
    private final ArmorMaterials material;
    private final Type type;

    public ArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public ArmorMaterials getMaterial() {
        return material;
    }

    public Type getType() {
        return type;
    }

    /** The piece of armor. */
    public enum Type {
        HELMET,
        CHESTPLATE
    }
}
