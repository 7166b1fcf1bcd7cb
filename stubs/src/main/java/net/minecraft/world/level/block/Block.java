// Plain stand-in of the host's API for this mod: Block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type: its states, default state and hooks. */
public class Block extends BlockBehaviour {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        m_7926_(builder);
        this.f_49792_ = builder.create(values -> new BlockState(this, values));
        this.defaultState = f_49792_.m_61090_();
    }

    /** A box in sixteenths of a block, e.g. (0, 0, 0, 16, 8, 16) is the lower half. */
    public static VoxelShape m_49796_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.m_83048_(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Declares the block's state properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    /** The state placed for a placement context; the default state unless overridden. */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** Called when an entity moves on top of this block. */
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    @Override
    public String toString() {
        ResourceLocation name = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (name != null ? name : getClass().getSimpleName()) + "}";
    }
}
