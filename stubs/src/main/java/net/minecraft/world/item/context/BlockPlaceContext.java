// Plain stand-in of the host's API for this mod: BlockPlaceContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Placing a block: the position is the hit block when it is air, else the block next to the hit face. */
public class BlockPlaceContext extends UseOnContext {

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.getHand(), context.m_43722_(), context.getHitResult());
    }

    @Override
    public BlockPos m_8083_() {
        BlockPos hitPos = super.m_8083_();
        return m_43725_().m_8055_(hitPos).m_60795_() ? hitPos : hitPos.m_121945_(m_43719_());
    }

    /** The horizontal direction the player looks in (north without a player). */
    public Direction m_8125_() {
        return m_43723_() == null ? Direction.NORTH : Direction.fromYaw(m_43723_().m_146908_());
    }
}
