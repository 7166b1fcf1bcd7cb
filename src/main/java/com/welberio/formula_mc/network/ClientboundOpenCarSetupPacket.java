/*
 * Opens the car setup screen on one player's client for a car entity and a tool cabinet position.
 * sendTo reads the car's entity id, its CarSetup and a display name on the server. encode writes
 * the id, the position, six setup values and the name, and decode rebuilds a CarSetup from the
 * same sequence. On the client's main thread the values are handed to CarSetupScreen.open.
 */
package com.welberio.formula_mc.network;

import com.welberio.formula_mc.client.CarSetupScreen;
import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.physics.CarSetup;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class ClientboundOpenCarSetupPacket {
    private final int carId;
    private final BlockPos toolCabinetPos;
    private final CarSetup setup;
    private final Component carName;

    public ClientboundOpenCarSetupPacket(int carId, BlockPos toolCabinetPos, CarSetup setup, Component carName) {
        this.carId = carId;
        this.toolCabinetPos = toolCabinetPos.m_7949_();
        this.setup = setup;
        this.carName = carName;
    }

    public static void sendTo(ServerPlayer player, FormulaCarEntity car, BlockPos toolCabinetPos) {
        // When m_7770_ returns a component, the result of its m_6881_ is used; otherwise a
        // component is built from the skin key, so a skin key "red" gives item.formula_mc.car_red.
        Component carName = car.m_7770_() != null
                ? car.m_7770_().m_6881_()
                : Component.m_237115_("item.formula_mc.car_" + car.getSkin().key());
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ClientboundOpenCarSetupPacket(car.m_19879_(), toolCabinetPos, car.getCarSetup(), carName));
    }

    public static void encode(ClientboundOpenCarSetupPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.carId);
        buffer.m_130064_(packet.toolCabinetPos);
        buffer.writeDouble(packet.setup.downforce());
        buffer.writeDouble(packet.setup.aeroBalance());
        buffer.writeDouble(packet.setup.steeringLock());
        buffer.writeDouble(packet.setup.brakeBias());
        // The gear ratio is the only setup value written as an integer; the other five are
        // doubles.
        buffer.m_130130_(packet.setup.gearRatio());
        buffer.writeDouble(packet.setup.rearStability());
        buffer.m_130083_(packet.carName);
    }

    public static ClientboundOpenCarSetupPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so decoding follows encode exactly: id, position,
        // four doubles, the gear ratio, one more double, then the name.
        return new ClientboundOpenCarSetupPacket(
                buffer.m_130242_(),
                buffer.m_130135_(),
                new CarSetup(
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.readDouble(),
                        buffer.m_130242_(),
                        buffer.readDouble()),
                buffer.m_130238_());
    }

    public static void handle(ClientboundOpenCarSetupPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientOnly.handle(packet)));
        context.setPacketHandled(true);
    }

    private static final class ClientOnly {
        private static void handle(ClientboundOpenCarSetupPacket packet) {
            // The screen receives the entity id and cabinet position exactly as the server sent
            // them.
            CarSetupScreen.open(packet.carId, packet.toolCabinetPos, packet.setup, packet.carName);
        }
    }
}
