package com.welberio.formula_mc.entity;
import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.client.ModKeyMappings;
import com.welberio.formula_mc.item.FormulaTireItem;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundCarInputPacket;
import com.welberio.formula_mc.physics.StartClutch;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;

public class FormulaCarEntity extends Entity implements GeoEntity {
    private final StartClutch startClutch = new StartClutch();

    private static final int MANUAL_GEAR_COUNT = 8;
    private int manualForwardGear = 1;

    private boolean modeKeyWasPressed = false;
    private boolean gearUpWasPressed = false;
    private boolean gearDownWasPressed = false;
    private boolean transmissionKeyWasPressed = false;

    private double physicsVelocityX;
    private double physicsVelocityZ;

    // Last yaw reported by the driver, used to park the car when the driver dismounts.
    private UUID lastDriverYawPlayer;
    private float lastDriverReportedYaw;
    private long lastDriverYawGameTime = Long.MIN_VALUE;

    /**
     * Converts a point given in the car's own frame (forward along the nose, right across it) to
     * world X/Z. At heading 0 the forward vector is (0, 1) and the right vector is (-1, 0), so
     * forward 2, right 1 lands at carX - 1, carZ + 2.
     */
    private TrackMarkerTouch detectTrackMarkerAtBodyPoint(double carX, double carZ, double forward, double right) {
        double yawRad = Math.toRadians(this.m_146908_());
        double fX = -Math.sin(yawRad);
        double fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad);
        double rZ = -Math.sin(yawRad);

        double x = carX + forward * fX + right * rX;
        double z = carZ + forward * fZ + right * rZ;
        return detectTrackMarkerAt(x, z);
    }

    private TrackMarkerTouch detectTrackMarkerAt(double x, double z) {
        // Sampling 0.1 below the car's height makes a car resting exactly on a block boundary read
        // the block it sits on.
        BlockPos surfacePos = BlockPos.m_274561_(x, this.m_20186_() - 0.1, z);
        boolean lapTimer = false;
        boolean pitStop = false;
        boolean pitStopLine = false;
        boolean pitStopExit = false;

        // Scans five positions, depth 0 through 4 from the surface block, so markers buried under
        // the track surface still count. Every marker found fires its handler, and the flags are
        // ORed together.
        for (int depth = 0; depth <= 4; depth++) {
            TrackMarkerTouch touch = triggerTrackMarkerIfPresent(surfacePos.m_6625_(depth));
            lapTimer |= touch.lapTimer();
            pitStop |= touch.pitStop();
            pitStopLine |= touch.pitStopLine();
            pitStopExit |= touch.pitStopExit();
        }

        return new TrackMarkerTouch(lapTimer, pitStop, pitStopLine, pitStopExit);
    }

    private TrackMarkerTouch triggerTrackMarkerIfPresent(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
        // The lap timer returns before the sector checks. Sector blocks run their handler but
        // report no flag, so they fall through to the all-false result.
        if (state.m_60713_(ModBlocks.LAP_TIMER_BLOCK.get())) {
            onLapTimerBlock(pos);
            return new TrackMarkerTouch(true, false, false, false);
        }
        if (state.m_60713_(ModBlocks.SECTOR_1_BLOCK.get())) {
            onSectorBlock(1);
        } else if (state.m_60713_(ModBlocks.SECTOR_2_BLOCK.get())) {
            onSectorBlock(2);
        } else if (state.m_60713_(ModBlocks.SECTOR_3_BLOCK.get())) {
            onSectorBlock(3);
        } else if (state.m_60713_(ModBlocks.PIT_STOP_BLOCK.get())) {
            onPitStopBlock(pos);
            return new TrackMarkerTouch(false, true, false, false);
        } else if (state.m_60713_(ModBlocks.PIT_STOP_LINE_BLOCK.get())) {
            onPitStopLineBlock(pos);
            return new TrackMarkerTouch(false, false, true, false);
        } else if (state.m_60713_(ModBlocks.PIT_STOP_EXIT_BLOCK.get())) {
            onPitStopExitBlock(pos);
            return new TrackMarkerTouch(false, false, false, true);
        }
        return new TrackMarkerTouch(false, false, false, false);
    }

    private record TrackMarkerTouch(boolean lapTimer, boolean pitStop, boolean pitStopLine, boolean pitStopExit) {}

    /**
     * NONE carries an empty key, so callers must not show it as text.
     */
    private enum PitTimingState {
        NONE(""),
        IN_PIT("hud.formula_mc.leaderboard.in_pit"),
        OUT_LAP("hud.formula_mc.leaderboard.out_lap");

        private final String translationKey;

        PitTimingState(String translationKey) {
            this.translationKey = translationKey;
        }

        private String translationKey() {
            return translationKey;
        }

        /**
         * Unknown or null names yield NONE rather than failing.
         */
        private static PitTimingState byName(String name) {
            for (PitTimingState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return NONE;
        }
    }

    /**
     * Samples the centre plus four corners: 1.84 ahead, 1.56 behind and 0.81 to each side.
     * Touching the lane with any one point counts.
     */
    private boolean isOnPitLane() {
        return bodyPointOverBlock(0.0, 0.0, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(1.84, -0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(1.84, 0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(-1.56, -0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(-1.56, 0.81, ModBlocks.PIT_LANE_BLOCK.get());
    }

    /**
     * Same footprint as the pit-lane check, plus a rear-centre point.
     */
    private boolean isOverPitStop() {
        return bodyPointOverBlock(0.0, 0.0, ModBlocks.PIT_STOP_BLOCK.get())
                || bodyPointOverBlock(1.84, -0.81, ModBlocks.PIT_STOP_BLOCK.get())
                || bodyPointOverBlock(1.84, 0.81, ModBlocks.PIT_STOP_BLOCK.get())
                || bodyPointOverBlock(-1.56, -0.81, ModBlocks.PIT_STOP_BLOCK.get())
                || bodyPointOverBlock(-1.56, 0.81, ModBlocks.PIT_STOP_BLOCK.get())
                || bodyPointOverBlock(-1.56, 0.0, ModBlocks.PIT_STOP_BLOCK.get());
    }

    private boolean bodyPointOverBlock(double forward, double right, Block block) {
        double yawRad = Math.toRadians(this.m_146908_());
        double fX = -Math.sin(yawRad);
        double fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad);
        double rZ = -Math.sin(yawRad);

        double x = this.m_20185_() + forward * fX + right * rX;
        double z = this.m_20189_() + forward * fZ + right * rZ;
        BlockPos pos = BlockPos.m_274561_(x, this.m_20186_() - 0.1, z);
        BlockState state = this.m_9236_().m_8055_(pos);
        // Only one step lower is tried when the first state matches m_60795_, so a gap two blocks
        // deep finds nothing.
        if (state.m_60795_()) {
            pos = pos.m_7495_();
            state = this.m_9236_().m_8055_(pos);
        }
        return state.m_60713_(block);
    }

    /**
     * Returns false when there is no level or no other car within the 16-block box. The box
     * reaches past the 15-block forward limit used below.
     */
    public boolean hasDirtyAir() {
        if (this.m_9236_() == null) return false;
        List<FormulaCarEntity> others = this.m_9236_().m_6443_(
                FormulaCarEntity.class,
                this.m_20191_().m_82400_(16.0),
                car -> car != this);

        if (others.isEmpty()) return false;

        double yawRad = Math.toRadians(this.m_146908_());
        double fX = -Math.sin(yawRad);
        double fZ = Math.cos(yawRad);
        // 좌우 거리 판단용 수직벡터
        double rX = Math.cos(yawRad);
        double rZ = Math.sin(yawRad);

        for (FormulaCarEntity other : others) {
            double dx = other.m_20185_() - this.m_20185_();
            double dy = other.m_20186_() - this.m_20186_();
            double dz = other.m_20189_() - this.m_20189_();

            double dForward = dx * fX + dz * fZ;
            double dLateral = dx * rX + dz * rZ;

            // 앞쪽 15.0 블록 길이 범위 내: dForward > 0 및 dForward <= 15.0
            // 좌우 4.0 블록 너비 범위 내: abs(dLateral) < 4.0
            // 높이 4.0 블록 범위 내: abs(dy) < 4.0
            if (dForward > 0.0 && dForward <= 15.0 && Math.abs(dLateral) < 4.0 && Math.abs(dy) < 4.0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the local keys through the client, so it must only run client-side. It does nothing
     * while there is no local player.
     */
    private void readLocalInputAndBroadcast() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        Options options = minecraft.f_91066_;
        float throttle = 0.0F;
        float steer = 0.0F;
        // Opposite keys cancel, so throttle and steer each stay in -1..1.
        if (options.f_92085_.m_90857_()) throttle += 1.0F;
        if (options.f_92087_.m_90857_()) throttle -= 1.0F;
        if (options.f_92086_.m_90857_()) steer -= 1.0F;
        if (options.f_92088_.m_90857_()) steer += 1.0F;

        boolean clutchPressed = ModKeyMappings.START_CLUTCH.m_90857_();
        // Sampled before the update so that the tick on which the clutch lets go still counts as
        // starting.
        boolean wasClutchActive = isStartClutchActive();
        updateStartClutch(clutchPressed);
        boolean starting = isStartClutchActive() || startClutch.isEngaging() || wasClutchActive;
        if (starting) {
            // Starting always begins in first gear, discarding any manual selection.
            manualForwardGear = 1;
        }

        boolean ersDisabled = isErsDisabledByFlag();
        // A disabling flag also resets an active mode to 0.
        if (ersDisabled && getErsMode() > 0) setErsMode(0);
        
        boolean shiftPressed = ModKeyMappings.ACTIVATE_ERS.m_90857_() && !ersDisabled;

        boolean modeKeyPressed = ModKeyMappings.TOGGLE_ERS_MODE.m_90857_();
        if (!ersDisabled && modeKeyPressed && !modeKeyWasPressed) {
            // Cycles 0 → 1 → 2 → 0 on the press edge only.
            int nextMode = (getErsMode() + 1) % 3;
            setErsMode(nextMode);
        }
        modeKeyWasPressed = modeKeyPressed;

        boolean transmissionPressed = ModKeyMappings.TOGGLE_TRANSMISSION.m_90857_();
        if (transmissionPressed && !transmissionKeyWasPressed) {
            setAutoGearbox(!isAutoGearbox());
        }
        transmissionKeyWasPressed = transmissionPressed;

        boolean gearUpPressed = ModKeyMappings.GEAR_UP.m_90857_();
        boolean gearUpEdge = gearUpPressed && !gearUpWasPressed;
        // The previous state is stored even when the edge is ignored, so a press held through a
        // start never fires afterwards.
        gearUpWasPressed = gearUpPressed;

        boolean gearDownPressed = ModKeyMappings.GEAR_DOWN.m_90857_();
        boolean gearDownEdge = gearDownPressed && !gearDownWasPressed;
        gearDownWasPressed = gearDownPressed;

        double[] facing = facingVector(this.m_146908_());
        double fwd = physicsVelocityX * facing[0] + physicsVelocityZ * facing[1];
        // Metres per second to km/h, e.g. 10 m/s gives 36 km/h.
        double speedKmh = physicsHorizontalSpeedMs() * 3.6;

        if (!isAutoGearbox() && !starting) {
            // Manual gears are clamped to 1..MANUAL_GEAR_COUNT.
            if (gearUpEdge) manualForwardGear = Math.min(MANUAL_GEAR_COUNT, manualForwardGear + 1);
            if (gearDownEdge) manualForwardGear = Math.max(1, manualForwardGear - 1);
        }

        int gear = getGear();
        if (starting) gear = 1;
        else if (throttle > 0.0F || fwd > 0.05) {
            if (isAutoGearbox()) {
                gear = speedKmh < 5.0 ? 1 : autoGearForSpeed(speedKmh, Math.max(1, gear));
            } else {
                gear = manualForwardGear;
            }
        } else if (throttle < 0.0F) {
            // Braking while still rolling forward keeps a forward gear. Reverse (-1) is only
            // chosen once forward speed is at most 0.1.
            gear = fwd > 0.1 ? Math.max(1, gear) : -1;
        } else if (Math.abs(fwd) < 0.05) gear = 0;

        setGear(gear);
        setDriverInput(throttle, steer);
        setBoostActive(shiftPressed);
        // Sends getGear() after setGear so the server receives the value just chosen.
        ModNetwork.CHANNEL.sendToServer(new ServerboundCarInputPacket(
                this.m_19879_(), throttle, steer, shiftPressed,
                getGear(), getErsMode(), isAutoGearbox(), this.m_146908_(), clutchPressed));
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Sneak-use removes the car on the server, with particles and sound. It takes priority
        // over tire installation and mounting.
        if (player.m_36341_()) {
            if (!this.m_9236_().f_46443_) {
                this.m_20153_();
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 0.5D, this.m_20189_(), 20, 1.2D, 0.4D, 1.2D, 0.02D);
                }
                this.m_5496_(SoundEvents.f_12019_, 0.7F, 0.8F);
                this.m_146870_();
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        // Using a formula tire installs it on the nearest wheel; non-creative
        // players lose one tire from the stack.
        ItemStack held = player.m_21120_(hand);
        if (held.m_41720_() instanceof FormulaTireItem tire) {
            if (!this.m_9236_().f_46443_) {
                int slot = installWheelNearest(player, tire.getCompound());
                // A negative slot means no wheel position is free.
                if (slot < 0) {
                    player.m_5661_(Component.m_237115_("message.formula_mc.wheels_full"), true);
                } else {
                    if (!player.m_150110_().f_35937_) held.m_41774_(1);
                    this.m_5496_(SoundEvents.f_12013_, 0.8F, 1.1F);
                    Component name = Component.m_237115_("item.formula_mc.formula_tire_" + tire.getCompound().key());
                    player.m_5661_(Component.m_237110_("message.formula_mc.wheel_installed", name, installedWheelCount()), true);
                }
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        // Mounting only happens server-side and only on an empty car. Lap timing is synced only
        // after a successful ride.
        if (!this.m_9236_().f_46443_ && this.m_20197_().isEmpty()) {
            if (player.m_20329_(this)) {
                syncLapTimerToDriver();
                return InteractionResult.CONSUME;
            } else {
                return InteractionResult.PASS;
            }
        } else {
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
    }

    @Nullable
    public LivingEntity m_6688_() {
        // Only a player passenger counts as the controller.
        return this.m_146895_() instanceof Player player ? player : null;
    }

    @Override
    protected void m_20351_(Entity passenger) {
        // Both values are taken before the super call, because the controller changes once the
        // passenger is removed.
        boolean driverRemoved = passenger == this.m_6688_();
        float parkedYaw = driverRemoved ? reportedDismountYaw(passenger) : this.m_146908_();

        super.m_20351_(passenger);
        // Parks only when no other driver took over. The vertical motion component is passed
        // through, so the car still falls.
        if (driverRemoved && this.m_6688_() == null) {
            stopDrivingMotion(this.m_20184_().f_82480_);
            setParkedYaw(parkedYaw);
            this.lastDriverYawPlayer = null;
            this.lastDriverYawGameTime = Long.MIN_VALUE;
        }
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            // Sent on every passenger removal, so tracking clients snap to the server's position
            // and heading.
            serverLevel.m_7726_().m_8445_(this, new ClientboundTeleportEntityPacket(this));
        }
    }

    private float reportedDismountYaw(Entity passenger) {
        // Client side and non-player passengers always keep the current heading.
        if (this.m_9236_().f_46443_ || !(passenger instanceof Player player)) {
            return this.m_146908_();
        }

        if (player.m_20148_().equals(this.lastDriverYawPlayer)) {
            // With the initial Long.MIN_VALUE, this subtraction overflows to a negative age. The
            // age >= 0 test then rejects it, as it does time running backwards.
            long age = this.m_9236_().m_46467_() - this.lastDriverYawGameTime;
            // Use the driver's reported yaw only if it is at most ten ticks old.
            if (age >= 0 && age <= 10) {
                return this.lastDriverReportedYaw;
            }
        }
        return this.m_146908_();
    }

    private void setParkedYaw(float yaw) {
        // Every rotation field, plus f_19859_, gets the same normalized angle so none lags behind.
        // Hull parts are then repositioned.
        float normalizedYaw = Mth.m_14177_(yaw);
        this.m_146922_(normalizedYaw);
        this.m_5618_(normalizedYaw);
        this.m_5616_(normalizedYaw);
        this.f_19859_ = normalizedYaw;
        updateHullParts();
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState blockState) {
        // The car plays no step sounds.
    }

    public boolean shouldRiderSit() {
        return true;
    }

}
