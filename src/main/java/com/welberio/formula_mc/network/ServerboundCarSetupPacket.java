/*
 * Lets a client submit a CarSetup for a car through a tool cabinet, and applies it on the server
 * only after checks. The packet carries the car's id, the cabinet position and six setup values.
 * On the server thread, handle resolves the car and calls canEdit. canEdit requires the sender to
 * be near the cabinet, the block there to still be a tool cabinet, and that car to be the one
 * ToolCabinetBlock.findNearestCar picks for it. On success the car takes the setup and the sender
 * gets the car_setup_applied message.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.block.ToolCabinetBlock;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.physics.CarSetup;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundCarSetupPacket {
    private final int carId;
    private final BlockPos toolCabinetPos;
    private final CarSetup setup;

    public ServerboundCarSetupPacket(int carId, BlockPos toolCabinetPos, CarSetup setup) {
        this.carId = carId;
        // m_7949_ is applied to the position on every construction, including decoded ones.
        this.toolCabinetPos = toolCabinetPos.m_7949_();
        this.setup = setup;
    }

    /**
     * gearRatio is the only int among the setup values. decode reads all six back in this order
     * straight into CarSetup's constructor, so that constructor's parameter order must match.
     */
    public static void encode(ServerboundCarSetupPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.carId);
        buf.m_130064_(msg.toolCabinetPos);
        buf.writeDouble(msg.setup.downforce());
        buf.writeDouble(msg.setup.aeroBalance());
        buf.writeDouble(msg.setup.steeringLock());
        buf.writeDouble(msg.setup.brakeBias());
        buf.m_130130_(msg.setup.gearRatio());
        buf.writeDouble(msg.setup.rearStability());
    }

    public static ServerboundCarSetupPacket decode(FriendlyByteBuf buf) {
        return new ServerboundCarSetupPacket(
                buf.m_130242_(),
                buf.m_130135_(),
                new CarSetup(
                        buf.readDouble(),
                        buf.readDouble(),
                        buf.readDouble(),
                        buf.readDouble(),
                        buf.m_130242_(),
                        buf.readDouble()
                )
        );
    }

    public static void handle(ServerboundCarSetupPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            Entity entity = player.m_9236_().m_6815_(msg.carId);
            if (!(entity instanceof FormulaCarEntity car)) {
                return;
            }
            if (!canEdit(player, car, msg.toolCabinetPos)) {
                return;
            }

            car.setCarSetup(msg.setup);
            player.m_5661_(Component.m_237115_("message.formula_mc.car_setup_applied"), true);
        });
        context.setPacketHandled(true);
    }

    private static boolean canEdit(ServerPlayer player, FormulaCarEntity car, BlockPos toolCabinetPos) {
        // Compares m_20275_ at the block centre with ToolCabinetBlock.PLAYER_USE_DISTANCE_SQR. For
        // a cabinet at (10, 64, -3), the centre is (10.5, 64.5, -2.5).
        if (player.m_20275_(toolCabinetPos.m_123341_() + 0.5D, toolCabinetPos.m_123342_() + 0.5D, toolCabinetPos.m_123343_() + 0.5D) > ToolCabinetBlock.PLAYER_USE_DISTANCE_SQR) {
            return false;
        }
        // Rejects positions whose block is no longer a tool cabinet, for example after it was
        // broken.
        if (!player.m_9236_().m_8055_(toolCabinetPos).m_60713_(ModBlocks.TOOL_CABINET.get())) {
            return false;
        }
        FormulaCarEntity nearestCar = ToolCabinetBlock.findNearestCar(player.m_9236_(), toolCabinetPos);
        // Cars are compared by entity id, so a request naming any car other than the one nearest
        // the cabinet is refused. When findNearestCar returns null, the request is refused as
        // well.
        return nearestCar != null && nearestCar.m_19879_() == car.m_19879_();
    }
}
