// Plain stand-in of the host's API for this mod: Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Vanilla blocks. AIR fills every position no block was set at; STONE is a plain solid block the
 * host can place. The other fields are the vanilla blocks whose settings the mod's blocks copy.
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().noCollision()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));

    public static final Block f_50075_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50721_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50074_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50090_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50330_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50502_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50299_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50505_ = new Block(BlockBehaviour.Properties.of());
    public static final Block f_50302_ = new Block(BlockBehaviour.Properties.of());

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }

    /** Loads this class, registering its blocks. */
    public static void bootstrap() {
    }
}
