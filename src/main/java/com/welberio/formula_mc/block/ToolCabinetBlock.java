/*
 * A facing-aware cabinet that, when used with f_46443_ false, finds the closest FormulaCarEntity
 * around itself and sends the using player a ClientboundOpenCarSetupPacket, or a status message
 * when none is near. m_6227_ relies on findNearestCar, which filters candidates with isCarInRange.
 * The facing f_54117_ chosen at placement picks one of four precomputed collision shapes, each
 * built by rotating the north shape a further quarter turn.
 */
package com.welberio.formula_mc.block;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.network.ClientboundOpenCarSetupPacket;

import java.util.Comparator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Right-click opens the nearest {@link FormulaCarEntity}'s setup screen — no mouse aiming required.
 * Server looks for a car within 8 blocks, then sends {@link ClientboundOpenCarSetupPacket}.
 * Extends {@link HorizontalDirectionalBlock} so the cabinet faces the player placing it.
 */
public class ToolCabinetBlock extends HorizontalDirectionalBlock {

    public static final double CAR_SEARCH_RADIUS = 8.0;
    /**
     * Squared so isCarInRange can compare against a squared distance without a square root: 8.0 *
     * 8.0 = 64.0.
     */
    private static final double CAR_SEARCH_RADIUS_SQR = CAR_SEARCH_RADIUS * CAR_SEARCH_RADIUS;
    public static final double PLAYER_USE_DISTANCE_SQR = 64.0;

    /**
     * Four boxes give the cabinet's shape when facing north; the other facings are derived from it
     * rather than written by hand.
     */
    private static final VoxelShape SHAPE_NORTH = Shapes.m_83124_(
            m_49796_(1.5, 3.0, 4.0, 14.5, 28.0, 13.5),
            m_49796_(14.5, 16.0, 6.0, 18.5, 19.0, 11.7),
            m_49796_(1.8, 0.2, 4.4, 3.8, 3.2, 12.9),
            m_49796_(12.2, 0.2, 4.4, 14.2, 3.2, 12.9)
    );
    /**
     * Each shape rotates the one before it, so these fields must stay in this order: east is one
     * turn, south two, west three.
     */
    private static final VoxelShape SHAPE_EAST  = rotateClockwise(SHAPE_NORTH);
    private static final VoxelShape SHAPE_SOUTH = rotateClockwise(SHAPE_EAST);
    private static final VoxelShape SHAPE_WEST  = rotateClockwise(SHAPE_SOUTH);

    public ToolCabinetBlock(Properties props) {
        super(props);
        // Default state faces NORTH until m_5573_ picks a facing at placement.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH));
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The car lookup and any reply happen only when f_46443_ is false; the other side only
        // returns the result below.
        if (!level.f_46443_) {
            FormulaCarEntity car = findNearestCar(level, pos);
            if (car == null) {
                // When no car is found, the message carries the radius as an int, 8.
                player.m_5661_(Component.m_237110_(
                        "message.formula_mc.tool_cabinet.no_car",
                        (int) CAR_SEARCH_RADIUS), true);
            } else if (player instanceof ServerPlayer sp) {
                // Only a ServerPlayer receives the packet; any other Player reaching this branch
                // gets neither the packet nor a message.
                ClientboundOpenCarSetupPacket.sendTo(sp, car, pos);
            }
        }
        // The same f_46443_ flag decides the result on both sides, whether or not a car was found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    @Nullable
    public static FormulaCarEntity findNearestCar(Level level, BlockPos cabinetPos) {
        Vec3 center = Vec3.m_82512_(cabinetPos);
        // The box only narrows the entity query; the exact test is isCarInRange's, so any car the
        // box lets through at more than 8 blocks from center is still dropped.
        AABB box = new AABB(center, center).m_82400_(CAR_SEARCH_RADIUS);
        // The car with the smallest squared distance to the same center wins; an empty list yields
        // null, which m_6227_ turns into the no-car message.
        return level.m_6443_(FormulaCarEntity.class, box,
                        car -> isCarInRange(cabinetPos, car))
                .stream().min(Comparator.comparingDouble(car -> car.m_20238_(center)))
                .orElse(null);
    }

    /**
     * A car passes only if m_213877_ is false and its squared distance to the cabinet's center is
     * at most 64, so a car exactly 8 blocks away still counts.
     */
    public static boolean isCarInRange(BlockPos cabinetPos, FormulaCarEntity car) {
        return !car.m_213877_()
                && car.m_20238_(Vec3.m_82512_(cabinetPos)) <= CAR_SEARCH_RADIUS_SQR;
    }

    // ── Shape / blockstate ────────────────────────────────────────────────────

    /** Rotates a shape 90° clockwise around the block's vertical axis. */
    private static VoxelShape rotateClockwise(VoxelShape source) {
        // A single-element array lets the lambda below replace the accumulated shape, because a
        // local captured by a lambda cannot be reassigned; it starts from m_83040_().
        VoxelShape[] result = { Shapes.m_83040_() };
        // Each box maps (x, z) to (1 - z, x) and is merged into the result; for example, x 0.1 to
        // 0.2 with z 0.3 to 0.9 becomes x 0.1 to 0.7 with z 0.1 to 0.2.
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> result[0] =
                Shapes.m_83110_(result[0], Shapes.m_83048_(
                        1.0 - maxZ, minY, minX, 1.0 - minZ, maxY, maxX)));
        return result[0];
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.m_61143_(f_54117_)) {
            case EAST  -> SHAPE_EAST;
            case SOUTH -> SHAPE_SOUTH;
            case WEST  -> SHAPE_WEST;
            // NORTH, and any value not listed above, falls back to the north shape.
            default    -> SHAPE_NORTH;
        };
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    // ── Directional plumbing ──────────────────────────────────────────────────

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is m_122424_ of the placer's m_8125_ direction, which, per the class comment,
        // turns the cabinet toward the player.
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotating the block rotates its facing, so m_5940_ then picks the matching shape.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Adding f_54117_ here lets the constructor and the other methods read and set it on this
        // block's states.
        builder.m_61104_(f_54117_);
    }
}
