// Plain stand-in of the host's API for this mod: BlockBehaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block: use, shapes, rendering, rotation. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties.copy();
    }

    /** Right-click on the block. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** The outline shape; a full cube by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** The collision shape: the outline shape, or empty for a block without collision. */
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? m_5940_(state, level, pos, CollisionContext.empty()) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /** Block settings. */
    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;

        public static Properties of() {
            return new Properties();
        }

        /** The same settings as another block. */
        public static Properties m_60926_(BlockBehaviour block) {
            return block.properties.copy();
        }

        /** The block does not hide its neighbours' faces. */
        public Properties m_60955_() {
            canOcclude = false;
            return this;
        }

        /** Entities pass through the block. */
        public Properties noCollision() {
            hasCollision = false;
            return this;
        }

        Properties copy() {
            Properties copy = new Properties();
            copy.hasCollision = hasCollision;
            copy.canOcclude = canOcclude;
            return copy;
        }
    }
}
