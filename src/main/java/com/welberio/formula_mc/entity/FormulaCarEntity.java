/*
 * Simulates a drivable race car that also keeps its own lap, sector and pit timing. On the client
 * that controls the car, each tick reads the keys, picks a gear and sends the input to the server,
 * which stores it in synced entity data. The server and the controlling client then run the same
 * tick: start clutch and RPM, ERS charge or boost, tyre soak, warmth and wear on the server only,
 * a CarPhysics step, race-control and pit-lane speed caps, car-to-car and then hull-to-block
 * collision, and a move that can retry as a one-block step. After the move, the path just
 * travelled is sampled for track marker blocks, which drive the lap timer, sector order and
 * pit-lane state and push timer packets to the driver. Other clients skip physics, interpolate
 * position and mirror the synced visual values, while timing, setup, wheels and motion fields are
 * saved to and loaded from NBT.
 */
package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.FormulaConfig;
import com.welberio.formula_mc.block.ModBlocks;
import com.welberio.formula_mc.client.ClientRaceControlState;
import com.welberio.formula_mc.client.ClientRaceStartState;
import com.welberio.formula_mc.client.ModKeyMappings;
import com.welberio.formula_mc.client.PitStopScreen;
import com.welberio.formula_mc.item.FormulaTireItem;
import com.welberio.formula_mc.network.ClientboundFalseStartPacket;
import com.welberio.formula_mc.network.ClientboundLapTimerPacket;
import com.welberio.formula_mc.network.ClientboundOpenPitStopPacket;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundCarInputPacket;
import com.welberio.formula_mc.physics.CarInput;
import com.welberio.formula_mc.physics.CarPhysics;
import com.welberio.formula_mc.physics.CarPhysicsState;
import com.welberio.formula_mc.physics.CarSetup;
import com.welberio.formula_mc.physics.StartClutch;
import com.welberio.formula_mc.physics.SurfaceContact;
import com.welberio.formula_mc.physics.TireCompound;
import com.welberio.formula_mc.race.FalseStartDetector;
import com.welberio.formula_mc.race.RaceSession;

import com.mojang.logging.LogUtils;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoublePredicate;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Car entity that keeps lap, sector and pit timing on the server, and exposes driving, setup and
 * visual state through synced entity data.
 *
 * Car entity whose driver inputs, gear, ERS, start clutch, false-start penalty, wheels and tire
 * wear live in synced entity data, so both sides read the same values. Wheel, steer and body
 * motion, slip and physics velocity are plain fields.
 */
public class FormulaCarEntity extends Entity implements GeoEntity {
    // ── Synced data accessors ─────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_START_CLUTCH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Start-line engine RPM. It begins at StartClutch.IDLE_RPM and each tick is replaced by the
     * launch RPM while the clutch is engaging, or otherwise by StartClutch.nextRpm. getEngineRpm
     * returns it directly while the start clutch is held or releasing.
     */
    private static final EntityDataAccessor<Float> DATA_START_RPM =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Ticks left in the start clutch release, copied from startClutch.releaseTicks() every tick. A
     * negative value, -1 at spawn and after stopDrivingMotion, tells getEngineRpm to derive RPM
     * from road speed instead of the start RPM.
     */
    private static final EntityDataAccessor<Integer> DATA_CLUTCH_RELEASE_TICKS =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /** Серверный снимок ввода водителя. */
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Steer input, -1 to 1 from the left and right keys on the driving client.
     * applyDriverInputFromPacket writes 0 here while race control locks the car.
     */
    private static final EntityDataAccessor<Float> DATA_STEER =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Battery level. setErsCharge clamps every write to 0..100, so a drain that would go negative
     * leaves 0.
     */
    private static final EntityDataAccessor<Float> DATA_ERS_CHARGE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Whether the driver is holding the ERS key. The tick still decides on its own whether the
     * boost actually fires.
     */
    private static final EntityDataAccessor<Boolean> DATA_BOOST_ACTIVE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /**
     * ERS mode, cycled 0 → 1 → 2 → 0 by the mode key. In the tick, 2 is the overtake mode, any
     * other positive value is the balanced boost, and 0 or less never boosts.
     */
    private static final EntityDataAccessor<Integer> DATA_ERS_MODE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Selected gear, clamped by setGear to -1..8. 0 gives no drive power, and -1 is chosen when
     * braking from standstill.
     */
    private static final EntityDataAccessor<Integer> DATA_GEAR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Auto gearbox flag. When it is on, the tick also steps the start clutch without a pedal
     * press.
     */
    private static final EntityDataAccessor<Boolean> DATA_AUTO_GEARBOX =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Флаг грязного воздуха. */
    private static final EntityDataAccessor<Boolean> DATA_DIRTY_AIR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    // Wet weather: server sets true when it's raining at the car.
    private static final EntityDataAccessor<Boolean> DATA_WET =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Флаг «овертейк разрешён». */
    private static final EntityDataAccessor<Boolean> DATA_OVERTAKE_OK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Серверный снимок визуальных параметров для синхронизации клиент-сервер. */
    private static final EntityDataAccessor<Float> DATA_VIS_STEER_ANGLE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Body roll in degrees as last computed on the server. tickRemoteView copies it into bodyRoll
     * on clients that do not run physics.
     */
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_ROLL =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Body pitch in degrees, published and mirrored like the roll.
     */
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_PITCH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Rear wheel spin from the physics step. It drives rear wheel rotation speed and the tire wear
     * load on other clients.
     */
    private static final EntityDataAccessor<Float> DATA_VIS_WHEEL_SPIN =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Slip factor from physics, mirrored on remote clients so spawnTireSmoke can decide whether to
     * smoke there.
     */
    private static final EntityDataAccessor<Float> DATA_VIS_SLIP_FACTOR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Spin-out flag. The controlling client copies it into spinOut each tick before running its
     * own physics.
     */
    private static final EntityDataAccessor<Boolean> DATA_SPIN_OUT =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set once a pit crew service is accepted. It stops further pit stops and menus until
     * detectLapTimerBlocksUnderCar sees the car has left the pit stop area, and only the server
     * clears it.
     */
    private static final EntityDataAccessor<Boolean> DATA_PIT_STOP_LOCKED =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Game time until which a false start penalty lasts. At 0, or any time already passed, there
     * is no penalty; in a race the car is pinned in place while the current game time is below it.
     */
    private static final EntityDataAccessor<Long> DATA_FALSE_START_PENALTY_UNTIL =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_244073_);
    /** Прижимная сила; по умолчанию 5. */
    private static final EntityDataAccessor<Float> DATA_SETUP_DOWNFORCE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /** Аэро-баланс; по умолчанию 46,5. */
    private static final EntityDataAccessor<Float> DATA_SETUP_AERO_BALANCE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /** Угол поворота руля; по умолчанию 21. */
    private static final EntityDataAccessor<Float> DATA_SETUP_STEERING_LOCK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /** Баланс тормозов; по умолчанию 58. */
    private static final EntityDataAccessor<Float> DATA_SETUP_BRAKE_BIAS =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Gear ratio setting from CarSetup, an integer. The tick turns it into a multiplier on the
     * per-gear top speed.
     */
    private static final EntityDataAccessor<Integer> DATA_SETUP_GEAR_RATIO =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Rear stability setting, passed on to physics through CarSetup.
     */
    private static final EntityDataAccessor<Float> DATA_SETUP_REAR_STABILITY =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);

    /**
     * GeckoLib instance cache, created once per entity and returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animatableInstanceCache = GeckoLibUtil.createInstanceCache(this);
    /** One Forge part per row of CAR_COLLISION_HULL_SECTIONS, placed by updateHullParts. */
    private final FormulaCarHullPart[] hullParts;

    /**
     * Builds the hull parts in the constructor, so getParts returns a full array before the first
     * tick.
     */
    public FormulaCarEntity(EntityType<? extends FormulaCarEntity> type, Level level) {
        super(type, level);
        this.hullParts = new FormulaCarHullPart[CAR_COLLISION_HULL_SECTIONS.length];
        for (int i = 0; i < hullParts.length; i++) {
            // Each row is {centreForward, halfLength, halfWidth}. The row's forward offset is kept
            // on the part, and the part width is twice the half-width, for example 2 × 1.65 = 3.3
            // blocks.
            double[] section = CAR_COLLISION_HULL_SECTIONS[i];
            // Square part as wide as its section, as tall as the car body.
            hullParts[i] = new FormulaCarHullPart(this, section[0], (float) (section[2] * 2.0), 1.0f);
        }
    }

    /**
     * Gives every synced accessor its starting value, including the wheel, tire, warmth, soak and
     * skin accessors declared further down. Static fields are set before any instance exists, so
     * their declaration order does not matter here.
     */
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_START_CLUTCH, false);
        this.f_19804_.m_135372_(DATA_START_RPM, StartClutch.IDLE_RPM);
        // -1 means no clutch release is running, so getEngineRpm starts on the speed-derived path.
        this.f_19804_.m_135372_(DATA_CLUTCH_RELEASE_TICKS, -1);
        this.f_19804_.m_135372_(DATA_THROTTLE, 0.0f);
        this.f_19804_.m_135372_(DATA_STEER, 0.0f);
        this.f_19804_.m_135372_(DATA_ERS_CHARGE, 0.0f);
        this.f_19804_.m_135372_(DATA_BOOST_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_ERS_MODE, 0);
        this.f_19804_.m_135372_(DATA_GEAR, 0);
        // New cars start with the auto gearbox on.
        this.f_19804_.m_135372_(DATA_AUTO_GEARBOX, true);
        this.f_19804_.m_135372_(DATA_DIRTY_AIR, false);
        this.f_19804_.m_135372_(DATA_WET, false);
        this.f_19804_.m_135372_(DATA_OVERTAKE_OK, false);
        this.f_19804_.m_135372_(DATA_VIS_STEER_ANGLE, 0.0f);
        this.f_19804_.m_135372_(DATA_VIS_BODY_ROLL, 0.0f);
        this.f_19804_.m_135372_(DATA_VIS_BODY_PITCH, 0.0f);
        this.f_19804_.m_135372_(DATA_VIS_WHEEL_SPIN, 0.0f);
        this.f_19804_.m_135372_(DATA_VIS_SLIP_FACTOR, 0.0f);
        this.f_19804_.m_135372_(DATA_SPIN_OUT, false);
        this.f_19804_.m_135372_(DATA_PIT_STOP_LOCKED, false);
        this.f_19804_.m_135372_(DATA_FALSE_START_PENALTY_UNTIL, 0L);
        // Setup values start at the CarSetup defaults, narrowed to float for the float accessors.
        this.f_19804_.m_135372_(DATA_SETUP_DOWNFORCE, (float) CarSetup.DEFAULT_DOWNFORCE);
        this.f_19804_.m_135372_(DATA_SETUP_AERO_BALANCE, (float) CarSetup.DEFAULT_AERO_BALANCE);
        this.f_19804_.m_135372_(DATA_SETUP_STEERING_LOCK, (float) CarSetup.DEFAULT_STEERING_LOCK);
        this.f_19804_.m_135372_(DATA_SETUP_BRAKE_BIAS, (float) CarSetup.DEFAULT_BRAKE_BIAS);
        this.f_19804_.m_135372_(DATA_SETUP_GEAR_RATIO, CarSetup.DEFAULT_GEAR_RATIO);
        this.f_19804_.m_135372_(DATA_SETUP_REAR_STABILITY, (float) CarSetup.DEFAULT_REAR_STABILITY);
        // All four wheel slots start at -1, meaning no tire. allWheelsInstalled is false, so a
        // fresh car gets no throttle or steering until four tires are fitted.
        this.f_19804_.m_135372_(DATA_WHEEL_FL, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_FR, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_RL, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_RR, -1);
        // Wear starts at 0 for the average and for each of the four slots.
        this.f_19804_.m_135372_(DATA_TIRE_WEAR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_FL, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_FR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_RL, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_RR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WARMTH, 0.0f);
        this.f_19804_.m_135372_(DATA_RAIN_SOAK, 0.0f);
        // The skin is stored as its ordinal and read back through CarSkin.byOrdinal.
        this.f_19804_.m_135372_(DATA_SKIN, CarSkin.defaultSkin().ordinal());
    }

    /**
     * No animation controllers are registered. Wheel, steer and body values are exposed through
     * the getters below instead.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animatableInstanceCache;
    }

    /** Moves every hull part to the car's position plus its forwardOffset along the facing. */
    private void updateHullParts() {
        // Places each part at the car position plus forwardOffset along the facing vector. For
        // example, at yaw 0 the facing is (0, 1), so the front part with offset 3.04 sits 3.04
        // blocks toward +Z. It is called after every move, teleport, separation and parked yaw
        // change so the parts stay on the body.
        double[] facing = facingVector(m_146908_());
        for (FormulaCarHullPart part : hullParts) {
            part.m_6034_(m_20185_() + facing[0] * part.forwardOffset, m_20186_(),
                    m_20189_() + facing[1] * part.forwardOffset);
        }
    }

    /**
     * Returning true makes Forge treat the entries from getParts as parts of this entity.
     */
    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // Returns the live array, not a copy.
        return hullParts;
    }

    /** True for a car body or hull part; the car-to-car solver handles those itself. */
    static boolean isFormulaCarCollisionProxy(Entity entity) {
        // Lets collision code skip both the car and its parts, since collideWithOtherCars already
        // handles car-to-car contact with its own boxes.
        return entity instanceof FormulaCarEntity || entity instanceof FormulaCarHullPart;
    }

    /**
     * Lap line handler, run only on the server. triggerTrackMarkerIfPresent calls it for every
     * sampled body point over a lap timer block, so one crossing can call it many times in a tick
     * and over several ticks. The touching latch and a 40-tick debounce make that count as one
     * event. The first counted crossing starts the timer, and later crossings close a lap only
     * when all three sectors were passed in order.
     */
    public void onLapTimerBlock(BlockPos pos) {
        if (m_9236_().f_46443_) {
            return;
        }
        // With the session stopped, crossings change nothing; only the current timer state is
        // re-sent.
        if (RaceSession.isSessionStopped()) {
            syncLapTimerToDriver();
            return;
        }
        // Пока машина стоит на линии/блоке — не считаем повторный старт/финиш.
        if (this.lapTimerTouchingDetector) {
            return;
        }
        // The latch is set before the debounce test, so a rejected touch still blocks further
        // calls until a tick in which no sampled point touches a lap timer block clears it.
        this.lapTimerTouchingDetector = true;
        long gameTime = m_9236_().m_46467_();
        // Анти-дребезг: повторное срабатывание раньше 40 тиков игнорируется.
        if (gameTime - lapTimerLastTriggerGameTime < 40L) {
            return;
        }
        // Debounce example: a trigger at game time 1000 blocks one at 1030 (30 < 40) and allows
        // one at 1045. The starting value Long.MIN_VALUE / 2 makes the first difference large and
        // positive without overflowing.
        lapTimerLastTriggerGameTime = gameTime;
        this.lapTimerLastTriggerPos = pos.m_7949_();
        // True when qualification is running and its stage time has reached zero at this crossing.
        boolean qualificationStageExpired = RaceSession.isQualification()
                && RaceSession.qualificationStageRemainingTicks(gameTime) <= 0L;

        // Касание старт/финиша сбрасывает pit-state.
        if (this.pitTimingState != PitTimingState.NONE) {
            this.pitTimingState = PitTimingState.NONE;
        }

        // Timer idle: this crossing can only start a lap, never finish one.
        if (!lapTimerRunning) {
            // После окончания этапа квалификации новый круг не начинается.
            if (qualificationStageExpired) {
                syncLapTimerToDriver();
                return;
            }
            // Once the lap limit is reached, no new lap starts, for example with 10 target laps
            // and 10 completed.
            if (RaceSession.hasLapLimit() && raceCompletedLaps >= RaceSession.targetLaps()) {
                syncLapTimerToDriver();
                return;
            }
            // Первое пересечение только запускает таймер, оно не засчитывается как завершённый круг.
            lapTimerRunning = true;
            // Lap start and first sector start share the crossing time, so sector 1 is timed from
            // the line.
            lapTimerStartGameTime = gameTime;
            currentSectorStartGameTime = gameTime;
            lapSectorMask = 0;
            resetCurrentLapSectors();
            if (RaceSession.isRace()) raceCurrentLapStartGameTime = gameTime;
        } else {
            // A crossing without all three sectors still restarts the lap below, but records no
            // time and adds no lap.
            boolean validLap = hasCompletedRequiredSectors();
            if (validLap) {
                // Lap time is the crossing time minus the lap start, never negative.
                lapTimerLastElapsedTicks = Math.max(0L, gameTime - lapTimerStartGameTime);
                // In a race every valid lap adds to the lap count and the total race time, and the
                // best lap is not touched.
                if (RaceSession.isRace()) {
                    raceCompletedLaps++;
                    raceTotalElapsedTicks += lapTimerLastElapsedTicks;
                } else if (lapTimerLastElapsedTicks > 0L
                        && (lapTimerBestElapsedTicks == 0L
                        || lapTimerLastElapsedTicks < lapTimerBestElapsedTicks)) {
                    // Outside a race the best lap only improves. For example, last 1800 ticks
                    // against best 1900 gives best 1800, and 0 means no best yet.
                    lapTimerBestElapsedTicks = lapTimerLastElapsedTicks;
                }
                // The lap counter also counts valid laps outside a race, after the best-lap update
                // above.
                if (!RaceSession.isRace()) raceCompletedLaps++;
                // Reported to RaceSession only for valid laps and only when a player drives.
                recordLapResultForDriver();
            }
            // Таймер останавливается, если этап истёк или достигнут лимит кругов.
            if (qualificationStageExpired
                    || (validLap && RaceSession.hasLapLimit() && raceCompletedLaps >= RaceSession.targetLaps())) {
                // Ending the timer here means the next crossing goes through the idle branch and
                // its limit checks.
                lapTimerRunning = false;
                lapSectorMask = 0;
            } else {
                // Сразу после финиша открываем следующий круг.
                lapTimerStartGameTime = gameTime;
                currentSectorStartGameTime = gameTime;
                lapSectorMask = 0;
                resetCurrentLapSectors();
                if (RaceSession.isRace()) raceCurrentLapStartGameTime = gameTime;
            }
        }
        // Every counted crossing ends by pushing the timer state to the driver.
        syncLapTimerToDriver();
    }

    /** Вызывается сигнальным блоком сектора. Секторы должны проезжаться строго 1→2→3. */
    public void onSectorBlock(int sectorIndex) {
        // Ignores the client, an idle timer, a stopped session and indexes outside 1..3.
        if (m_9236_().f_46443_ || !lapTimerRunning || RaceSession.isSessionStopped() || sectorIndex < 1 || sectorIndex > 3) {
            return;
        }
        int index = sectorIndex - 1;
        // Bit 0 marks sector 1, bit 1 sector 2 and bit 2 sector 3.
        int bit = 1 << index;
        if ((lapSectorMask & bit) != 0) {
            return;
        }

        // Сектор засчитывается только по порядку.
        int expectedSector = Integer.bitCount(lapSectorMask) + 1;
        // The expected sector is one more than the number of sectors already done. For example,
        // with mask 0b001 the expected sector is 2, so touching sector 3 is ignored, and touching
        // sector 1 again was already caught by the bit test.
        if (sectorIndex != expectedSector) {
            return;
        }

        long gameTime = m_9236_().m_46467_();
        // Sector time runs from the previous sector boundary, or from the lap start for sector 1.
        long sectorTicks = Math.max(0L, gameTime - currentSectorStartGameTime);
        // Статус сектора: 3 — лучший в сессии, 2 — личный лучший, 1 — обычный.
        boolean personalBest = sectorTicks > 0L
                && (personalBestSectorTicks[index] == 0L
                || sectorTicks < personalBestSectorTicks[index]);
        // A personal best needs a positive time that beats the stored one, where 0 means none yet.
        // Each sector keeps its own best.
        if (personalBest) personalBestSectorTicks[index] = sectorTicks;
        // RaceSession reports whether this time is the best of the whole session for that sector.
        boolean overallBest = RaceSession.recordSectorTime(sectorIndex, sectorTicks);
        currentLapSectorTicks[index] = sectorTicks;
        // Status order puts session best above personal best, and personal best above a plain
        // time.
        currentLapSectorStatuses[index] = overallBest ? 3 : (personalBest ? 2 : 1);
        // The next sector starts timing now, and the bit is set so the same sector cannot count
        // twice in one lap.
        currentSectorStartGameTime = gameTime;
        lapSectorMask |= bit;
        syncLapTimerToDriver();
    }

    /**
     * Контакт с блоком пит-стопа: останавливает машину и открывает меню пит-стопа
     * (не чаще раза в 20 тиков). Одно обслуживание за визит.
     */
    public void onPitStopBlock(BlockPos pos) {
        // Client side: only the client that controls the car reacts, and not after a service has
        // been accepted. It stops the car locally for prediction and opens the pit screen
        // directly, at most once every 20 ticks.
        if (m_9236_().f_46443_) {
            if (!m_6109_() || isPitStopServiceLocked()) {
                return;
            }
            stopForPitStop();
            pitStopTouchingDetector = true;
            long clientGameTime = m_9236_().m_46467_();
            if (clientGameTime - pitStopLastMenuGameTime < 20L) return;
            pitStopLastMenuGameTime = clientGameTime;
            // DistExecutor keeps the client-only screen class from loading on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PitStopScreen.open(m_19879_()));
            return;
        }
        // Server side from here on.
        long gameTime = m_9236_().m_46467_();
        // Contact time is refreshed even when service is refused. That keeps canUsePitStopMenu
        // open and holds off the leave check in detectLapTimerBlocksUnderCar, which needs more
        // than 10 ticks without contact.
        pitStopLastContactGameTime = gameTime;
        // After a service, or inside the 200-tick lock, the car is not stopped, so it can drive
        // away.
        if (pitStopServicedThisVisit || gameTime < pitStopServiceLockUntilGameTime) {
            pitStopTouchingDetector = true;
            return;
        }
        stopForPitStop();
        this.pitStopTouchingDetector = true;
        // Menu throttle: with a menu sent at game time 500, contact at 515 sends nothing, and
        // contact at 520 may send again.
        if (gameTime - pitStopLastMenuGameTime < 20L) return;
        // Only a player driver gets the open-menu packet, and the throttle time only moves when
        // one is sent.
        if (m_6688_() instanceof ServerPlayer player) {
            pitStopLastMenuGameTime = gameTime;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ClientboundOpenPitStopPacket(m_19879_()));
        }
    }

    /**
     * Линия въезда в пит-лейн: переводит таймер в IN_PIT.
     */
    public void onPitStopLineBlock(BlockPos pos) {
        // Pit entry runs on the server only and is ignored while the session is stopped.
        if (m_9236_().f_46443_ || RaceSession.isSessionStopped()) return;
        // The latch lets a car sitting on the line trigger only once. detectLapTimerBlocksUnderCar
        // clears it when no sampled point touches the line.
        if (pitStopLineTouchingDetector) {
            return;
        }
        this.pitStopLineTouchingDetector = true;
        // В гонке pit entry остаётся частью текущего круга: вход в пит-лейн — это не завершение круга.
        // В quali/practice pit state переводит таймер в IN_PIT и отменяет текущий быстрый круг.
        this.pitTimingState = PitTimingState.IN_PIT;
        // Outside a race the timed lap is cancelled, so the next lap line crossing starts a fresh
        // lap.
        if (!RaceSession.isRace()) abortCurrentTimedLap();
        syncLapTimerToDriver();
    }

    /**
     * Линия выезда из пит-лейна. В гонке срабатывает как линия старт/финиш;
     * в quali/practice начинается out-lap без зачётного круга.
     */
    public void onPitStopExitBlock(BlockPos pos) {
        // Pit exit, with its own latch so lingering on the exit line fires once.
        if (m_9236_().f_46443_ || RaceSession.isSessionStopped()) return;
        if (pitStopExitTouchingDetector) return;
        this.pitStopExitTouchingDetector = true;
        if (RaceSession.isRace()) {
            this.pitTimingState = PitTimingState.NONE;
            // In a race the exit counts as a lap line crossing. It still goes through
            // onLapTimerBlock's own latch, 40-tick debounce and sector check.
            onLapTimerBlock(pos);
        } else {
            // Outside a race the car is marked as on an out-lap and its timer is cancelled.
            this.pitTimingState = PitTimingState.OUT_LAP;
            abortCurrentTimedLap();
            syncLapTimerToDriver();
        }
    }

    /** Останавливает машину на пит-стопе. */
    private void stopForPitStop() {
        // Uses the same -0.08 downward push the tick gives a grounded car, so the stopped car
        // stays pressed to the ground.
        stopDrivingMotion(-0.08);
    }

    /**
     * Brings the car to rest: it resets the start clutch and its synced values, zeroes input,
     * boost, physics velocity, yaw rate and slip state, and clears the synced visuals. Callers
     * pass the vertical motion to keep, so a car that loses its driver in the air keeps falling.
     */
    private void stopDrivingMotion(double verticalMotion) {
        // The local clutch machine is reset first, then its synced mirror, so both sides read an
        // idle clutch.
        this.startClutch.reset();
        this.f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, -1);
        this.f_19804_.m_135381_(DATA_START_CLUTCH, false);
        this.f_19804_.m_135381_(DATA_START_RPM, StartClutch.IDLE_RPM);
        setDriverInput(0.0f, 0.0f);
        setBoostActive(false);
        this.physicsVelocityX = 0.0;
        this.physicsVelocityY = verticalMotion;
        this.physicsVelocityZ = 0.0;
        m_20334_(0.0, verticalMotion, 0.0);
        this.yawRate = 0.0f;
        // f_19859_ gets the current yaw as well, with the yaw rate already zeroed.
        this.f_19859_ = m_146908_();
        this.wheelSpin = 0.0f;
        this.accelLong = 0.0f;
        this.accelLat = 0.0f;
        this.slipFactor = 0.0f;
        this.spinOut = false;
        this.spinCommit = 0.0f;
        this.f_19804_.m_135381_(DATA_VIS_WHEEL_SPIN, 0.0f);
        this.f_19804_.m_135381_(DATA_VIS_SLIP_FACTOR, 0.0f);
        this.f_19804_.m_135381_(DATA_SPIN_OUT, false);
    }

    private boolean hasCompletedRequiredSectors() {
        // All three sector bits must be set. For example, 0b011 means sector 3 is missing.
        return (lapSectorMask & 0b111) == 0b111;
    }

    /**
     * Cancels only the running lap. Last lap, best lap, personal sector bests and race totals are
     * kept.
     */
    private void abortCurrentTimedLap() {
        this.lapTimerRunning = false;
        this.lapTimerStartGameTime = 0L;
        this.currentSectorStartGameTime = 0L;
        this.lapSectorMask = 0;
        resetCurrentLapSectors();
    }

    private void resetCurrentLapSectors() {
        Arrays.fill(currentLapSectorTicks, 0L);
        Arrays.fill(currentLapSectorStatuses, 0);
    }

    /** Меню пит-стопа доступно только на сервере, один раз за визит, вскоре после контакта с блоком или над ним. */
    public boolean canUsePitStopMenu() {
        // Menu use is allowed on the server only, once per visit, within 600 ticks of the last pit
        // stop contact or while a body point is still over a pit stop block. For example, contact
        // at 1000 allows use at 1500, while at 1700 the car must still be over the block.
        return !m_9236_().f_46443_
                && !pitStopServicedThisVisit
                && (m_9236_().m_46467_() - pitStopLastContactGameTime <= 600L || isOverPitStop());
    }

    /** Записывает результат круга пилота в сессию. */
    private void recordLapResultForDriver() {
        // Sends last lap, best lap, lap count, race total and penalty to RaceSession, keyed by the
        // driver's UUID and name. A car without a player driver records nothing.
        if (m_6688_() instanceof ServerPlayer player) {
            RaceSession.recordDriverResult(player.m_20148_(), player.m_36316_().getName(),
                    lapTimerLastElapsedTicks, lapTimerBestElapsedTicks, raceCompletedLaps, "",
                    raceTotalElapsedTicks, penaltyTicks);
        }
    }

    /** Отправляет текущее состояние таймера только его пилоту. */
    private void syncLapTimerToDriver() {
        // Only a player driver receives the packet, which carries the running flag, start time,
        // last and best laps, lap count and this lap's sector times and statuses.
        if (m_6688_() instanceof ServerPlayer player) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ClientboundLapTimerPacket(lapTimerRunning, lapTimerStartGameTime, lapTimerLastElapsedTicks,
                            lapTimerBestElapsedTicks, raceCompletedLaps, currentLapSectorTicks,
                            currentLapSectorStatuses));
        }
    }

    public boolean isLapTimerRunning() {
        return lapTimerRunning;
    }

    /** Red flag freezes the on-car lap timer. */
    public void stopSessionForRedFlag() {
        // Server only. A running lap is frozen at its elapsed time so far, which becomes the last
        // lap time without any best-lap or lap-count update.
        if (m_9236_().f_46443_) return;
        if (lapTimerRunning) {
            lapTimerLastElapsedTicks = Math.max(0L, m_9236_().m_46467_() - lapTimerStartGameTime);
        }
        lapTimerRunning = false;
        currentSectorStartGameTime = 0L;
        lapSectorMask = 0;
        syncLapTimerToDriver();
    }

    /** Возвращает время текущего круга. */
    public long getLapTimerCurrentElapsedTicks() {
        // An idle timer reports 0. Otherwise the result is game time minus the lap start, never
        // negative.
        if (!lapTimerRunning) {
            return 0L;
        }
        return Math.max(0L, m_9236_().m_46467_() - lapTimerStartGameTime);
    }

    public long getLapTimerLastElapsedTicks() {
        return lapTimerLastElapsedTicks;
    }

    public long getLapTimerBestElapsedTicks() {
        return lapTimerBestElapsedTicks;
    }

    public long getCurrentLapSectorTicks(int sectorIndex) {
        // Sectors are numbered 1..3 here; anything else returns 0 instead of reading outside the
        // array.
        if (sectorIndex < 1 || sectorIndex > 3) return 0L;
        return currentLapSectorTicks[sectorIndex - 1];
    }

    public int getCurrentLapSectorStatus(int sectorIndex) {
        if (sectorIndex < 1 || sectorIndex > 3) return 0;
        return currentLapSectorStatuses[sectorIndex - 1];
    }

    public int getRaceCompletedLaps() {
        return raceCompletedLaps;
    }

    public long getRaceTotalElapsedTicks() {
        return raceTotalElapsedTicks;
    }

    public long getPenaltyTicks() {
        return penaltyTicks;
    }

    public void addPenaltyTicks(long ticks) {
        // Only positive amounts add, and only on the server; zero, negative and client calls do
        // nothing.
        if (!m_9236_().f_46443_ && ticks > 0L) {
            penaltyTicks += ticks;
        }
    }

    public long getRaceCurrentLapStartGameTime() {
        return raceCurrentLapStartGameTime;
    }

    public String getPitTimingStatusKey() {
        return pitTimingState.translationKey();
    }

    /**
     * Rebuilds a CarSetup from the six synced values on every call, so both sides see the last
     * values the server set.
     */
    public CarSetup getCarSetup() {
        return new CarSetup(f_19804_.m_135370_(DATA_SETUP_DOWNFORCE),
                f_19804_.m_135370_(DATA_SETUP_AERO_BALANCE),
                f_19804_.m_135370_(DATA_SETUP_STEERING_LOCK),
                f_19804_.m_135370_(DATA_SETUP_BRAKE_BIAS),
                f_19804_.m_135370_(DATA_SETUP_GEAR_RATIO),
                f_19804_.m_135370_(DATA_SETUP_REAR_STABILITY));
    }

    public void setCarSetup(CarSetup setup) {
        // A null setup is replaced by CarSetup.balanced(). Otherwise each field is written to its
        // synced accessor, with doubles narrowed to float.
        CarSetup clamped = setup == null ? CarSetup.balanced() : setup;
        f_19804_.m_135381_(DATA_SETUP_DOWNFORCE, (float) clamped.downforce());
        f_19804_.m_135381_(DATA_SETUP_AERO_BALANCE, (float) clamped.aeroBalance());
        f_19804_.m_135381_(DATA_SETUP_STEERING_LOCK, (float) clamped.steeringLock());
        f_19804_.m_135381_(DATA_SETUP_BRAKE_BIAS, (float) clamped.brakeBias());
        f_19804_.m_135381_(DATA_SETUP_GEAR_RATIO, clamped.gearRatio());
        f_19804_.m_135381_(DATA_SETUP_REAR_STABILITY, (float) clamped.rearStability());
    }

    /**
     * Clears all timing and race progress, including personal sector bests, penalties and pit
     * state, then pushes the empty timer to the driver. Pit service flags and false start state
     * are left as they are.
     */
    public void resetLapSessionState() {
        lapTimerRunning = false;
        lapTimerStartGameTime = 0L;
        lapTimerLastElapsedTicks = 0L;
        lapTimerBestElapsedTicks = 0L;
        currentSectorStartGameTime = 0L;
        // Resetting the last trigger time lets the very next lap line crossing pass the 40-tick
        // debounce.
        lapTimerLastTriggerGameTime = Long.MIN_VALUE / 2L;
        lapTimerTouchingDetector = false;
        pitStopLineTouchingDetector = false;
        pitStopExitTouchingDetector = false;
        lapSectorMask = 0;
        resetCurrentLapSectors();
        Arrays.fill(personalBestSectorTicks, 0L);
        lapTimerLastTriggerPos = null;
        pitTimingState = PitTimingState.NONE;
        raceCompletedLaps = 0;
        raceTotalElapsedTicks = 0L;
        penaltyTicks = 0L;
        raceCurrentLapStartGameTime = 0L;
        syncLapTimerToDriver();
    }

    /**
     * Local start clutch state machine. Its active flag, release ticks and launch RPM are copied
     * into synced data where other code reads them.
     */
    private final StartClutch startClutch = new StartClutch();
    /**
     * Tracks the car's position at the start of each start sequence so the tick can tell whether
     * the car has moved during the start lock.
     */
    private final FalseStartDetector falseStartDetector = new FalseStartDetector();
    private static final EntityDataAccessor<Integer> DATA_WHEEL_FL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_FR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_RL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_WHEEL_RR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /** Average wear of the installed wheels, kept current by syncAverageTireWear. */
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Per-slot tire wear, 0 new to 1 fully worn, kept in range by setTireWear.
     */
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_FL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_FR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_RL =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_TIRE_WEAR_RR =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Skin ordinal, written by setSkin and read through CarSkin.byOrdinal.
     */
    private static final EntityDataAccessor<Integer> DATA_SKIN =
        SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    // Front wheel rotation and its previous-tick value
    private float wheelRotation = 0.0f;
    /**
     * Previous-tick copies for smooth rendering. The tick copies them before any change, and
     * advanceWheelRotation shifts both values together when it wraps.
     */
    private float wheelRotationO = 0.0f;
    // Rear wheel rotation and its previous-tick value
    private float rearWheelRotation = 0.0f;
    private float rearWheelRotationO = 0.0f;
    // Steering angle smoothed for the Geckolib renderer
    private float steerAngle = 0.0f;
    private float steerAngleO = 0.0f;
    /**
     * Body roll and pitch in degrees, from the physics step on the driving side or from synced
     * data on other clients.
     */
    private float bodyRoll = 0.0f;
    private float bodyRollO = 0.0f;
    private float bodyPitch = 0.0f;
    private float bodyPitchO = 0.0f;
    /**
     * Rear wheel spin from physics. It speeds up the rear wheel rotation, adds rear tire wear and
     * adds spin RPM under throttle.
     */
    private float wheelSpin = 0.0f;
    /**
     * Physics slip factor. Tire smoke needs at least 0.30, it adds heat to the tyres, and it
     * multiplies wear.
     */
    private float slipFactor = 0.0f;
    private boolean spinOut = false;
    /**
     * Set by a pit crew service and cleared only when the car leaves the pit stop area, which
     * allows one service per visit.
     */
    private boolean pitStopServicedThisVisit = false;
    /**
     * Start sequence id of the last false start, so one sequence penalises at most once.
     */
    private int lastFalseStartSequenceId = 0;
    /**
     * Horizontal and vertical velocity in blocks per tick that the next physics step starts from.
     * The entity motion is changed by collisions and the move along the way, so the committed
     * result is copied back here at the end of each tick.
     */
    private double physicsVelocityX;
    private double physicsVelocityY;
    private double physicsVelocityZ;
    // Last yaw reported by the driver, used to park the car when the driver dismounts.
    private UUID lastDriverYawPlayer;
    /**
     * Yaw the driver last reported and the game time it arrived. reportedDismountYaw uses it only
     * if it is at most ten ticks old.
     */
    private float lastDriverReportedYaw;
    private long lastDriverYawGameTime = Long.MIN_VALUE;

    /**
     * Forgets the false start record and the penalty, so the next start sequence can penalise
     * again.
     */
    public void clearRaceStartPenalty() {
        falseStartDetector.reset();
        lastFalseStartSequenceId = 0;
        this.f_19804_.m_135381_(DATA_FALSE_START_PENALTY_UNTIL, 0L);
    }

    /**
     * Server copy of the driver's input. The start clutch updates before the gear choice, and the
     * clutch state from before that update also counts, so the car stays in first on the tick the
     * clutch is released. While race control locks the car, throttle, steer and boost are dropped,
     * and the reported yaw is kept only if it is a finite number.
     */
    public void applyDriverInputFromPacket(ServerPlayer player, float throttle, float steer, boolean boost, int gear, int ersMode, boolean autoGearbox, float reportedCarYaw, boolean clutchPressed) {
        long now = m_9236_().m_46467_();
        setAutoGearbox(autoGearbox);
        boolean wasClutchActive = isStartClutchActive();
        updateStartClutch(clutchPressed);
        boolean locked = isRaceControlMovementLocked();
        boolean ersDisabled = isErsDisabledByFlag();
        // Under a yellow flag the requested ERS mode is replaced by 0.
        int acceptedErsMode = ersDisabled ? 0 : ersMode;
        setDriverInput(locked ? 0f : throttle, locked ? 0f : steer);
        setBoostActive(!locked && boost && !ersDisabled);
        // The gear is forced to 1 while the clutch is held, engaging or was active before this
        // update, whatever the client sent.
        setGear(isStartClutchActive() || startClutch.isEngaging() || wasClutchActive ? 1 : gear);
        setErsMode(acceptedErsMode);
        setAutoGearbox(autoGearbox);
        if (Float.isFinite(reportedCarYaw)) {
            lastDriverYawPlayer = player.m_20148_();
            lastDriverReportedYaw = Mth.m_14177_(reportedCarYaw);
            lastDriverYawGameTime = now;
        }
    }

    /**
     * Applies a false start penalty once per start sequence; an id of 0 or less means no sequence
     * is running.
     */
    private void triggerFalseStart(ServerPlayer player, long now) {
        int sequenceId = RaceSession.startSequenceId();
        if (sequenceId <= 0 || lastFalseStartSequenceId == sequenceId) {
            return;
        }
        lastFalseStartSequenceId = sequenceId;
        // The penalty lasts until 100 ticks after lights out or 100 ticks from now, whichever is
        // later. For example, lights out at 5000 and a jump at 4900 give max(5000, 5100) = 5100.
        long penaltyUntil = Math.max(now + 100L, RaceSession.lightsOutGameTime() + 100L);
        // An existing penalty that runs later is never shortened.
        this.f_19804_.m_135381_(DATA_FALSE_START_PENALTY_UNTIL, Math.max(this.f_19804_.m_135370_(DATA_FALSE_START_PENALTY_UNTIL), penaltyUntil));
        player.m_5661_(Component.m_237115_("message.formula_mc.false_start"), true);
        ClientboundFalseStartPacket.sendTo(player, penaltyUntil);
    }

    private boolean isFalseStartPenaltyActive() {
        // Active while the current game time is below the stored end time, so the default 0 is
        // never active.
        return m_9236_().m_46467_() < this.f_19804_.m_135370_(DATA_FALSE_START_PENALTY_UNTIL);
    }

    /**
     * Movement is locked only during a race with an active penalty. Clients ask
     * ClientRaceControlState whether it is a race, so prediction matches the server.
     */
    private boolean isRaceControlMovementLocked() {
        if (!m_9236_().f_46443_) {
            return RaceSession.isRace() && isFalseStartPenaltyActive();
        }
        return ClientRaceControlState.isRace() && isFalseStartPenaltyActive();
    }

    public boolean isStartClutchActive() {
        return this.f_19804_.m_135370_(DATA_START_CLUTCH);
    }

    private void updateStartClutch(boolean pressed) {
        boolean lightsOn = m_9236_().f_46443_
            ? ClientRaceStartState.isStartLocked(Minecraft.m_91087_())
            : RaceSession.isStartLocked(m_9236_().m_46467_());
        // Feeds gearbox mode, pedal, start light state, current speed and start RPM to the clutch
        // machine. The lights come from client state on the client and from RaceSession on the
        // server.
        boolean active = startClutch.updateForMode(
            isAutoGearbox(),
            pressed,
            lightsOn,
            physicsHorizontalSpeedMs(),
            this.f_19804_.m_135370_(DATA_START_RPM)
        );
        // The active flag and release ticks are synced right away so getEngineRpm and the gear
        // logic read them this tick.
        this.f_19804_.m_135381_(DATA_START_CLUTCH, active);
        this.f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, startClutch.releaseTicks());
    }

    /**
     * A yellow flag disables ERS: mode is forced to 0, boost is refused and the overtake flag is
     * cleared.
     */
    private boolean isErsDisabledByFlag() {
        if (!m_9236_().f_46443_) {
            return RaceSession.flag() == RaceSession.Flag.YELLOW;
        }
        return ClientRaceControlState.isYellowFlag();
    }

    /**
     * A red flag caps speed at 100 km/h in the tick. Clients read it from ClientRaceControlState.
     */
    private boolean isRedFlagSpeedLimited() {
        if (!m_9236_().f_46443_) {
            return RaceSession.flag() == RaceSession.Flag.RED;
        }
        return ClientRaceControlState.isRedFlag();
    }

    public void setDriverInput(float throttle, float steer) {
        this.f_19804_.m_135381_(DATA_THROTTLE, throttle);
        this.f_19804_.m_135381_(DATA_STEER, steer);
    }

    public float getThrottle() {
        return this.f_19804_.m_135370_(DATA_THROTTLE);
    }

    public float getSteer() {
        return this.f_19804_.m_135370_(DATA_STEER);
    }

    public float getErsCharge() {
        return this.f_19804_.m_135370_(DATA_ERS_CHARGE);
    }

    public void setErsCharge(float value) {
        // For example, 101.2 is stored as 100 and -0.3 as 0.
        this.f_19804_.m_135381_(DATA_ERS_CHARGE, Math.max(0f, Math.min(100f, value)));
    }

    public boolean isBoostActive() {
        return this.f_19804_.m_135370_(DATA_BOOST_ACTIVE);
    }

    public void setBoostActive(boolean value) {
        this.f_19804_.m_135381_(DATA_BOOST_ACTIVE, value);
    }

    public int getErsMode() {
        return this.f_19804_.m_135370_(DATA_ERS_MODE);
    }

    public void setErsMode(int mode) {
        this.f_19804_.m_135381_(DATA_ERS_MODE, mode);
    }

    public int getGear() {
        return this.f_19804_.m_135370_(DATA_GEAR);
    }

    public void setGear(int gear) {
        // Values outside -1..8 are clamped. For example, 9 is stored as 8.
        this.f_19804_.m_135381_(DATA_GEAR, Math.max(-1, Math.min(8, gear)));
    }

    public boolean isAutoGearbox() {
        return this.f_19804_.m_135370_(DATA_AUTO_GEARBOX);
    }

    public void setAutoGearbox(boolean value) {
        this.f_19804_.m_135381_(DATA_AUTO_GEARBOX, value);
    }

    public boolean isOvertakeAllowed() {
        return this.f_19804_.m_135370_(DATA_OVERTAKE_OK);
    }

    // Engine RPM — the start RPM while the start clutch is in play, otherwise
    // derived from road speed in the current gear and wheel spin under throttle.
    public double getEngineRpm() {
        // While the start clutch is held or releasing, the start RPM is returned unchanged.
        float startRpm = this.f_19804_.m_135370_(DATA_START_RPM);
        if (!isStartClutchActive() && this.f_19804_.m_135370_(DATA_CLUTCH_RELEASE_TICKS) < 0) {
            int gear = getGear();
            float throttle = getThrottle();
            if (gear == 0) {
                // In neutral the engine is either revving under throttle or at idle, with no speed
                // term.
                return throttle > 0f ? 14_800.0 : StartClutch.IDLE_RPM;
            }
            double speedKmh = physicsHorizontalSpeedMs() * 3.6;
            // Gear -1 and gears above 8 use the 16.7 m/s fallback top speed from maxSpeedForGear.
            double gearMaxKmh = maxSpeedForGear(gear) * 3.6;
            double frac = Math.min(1.0, speedKmh / gearMaxKmh);
            // Speed RPM rises linearly from idle to idle + 11000 at the gear's top speed. For
            // example, in gear 3 (165 km/h) at 82.5 km/h, frac is 0.5, giving idle + 5500.
            double speedRpm = StartClutch.IDLE_RPM + frac * 11_000;
            double spinRpm = 0.0;
            if (throttle > 0f) {
                // Wheel spin only adds RPM under throttle. Spin 0.4 gives idle + 3600, and the
                // larger of the speed and spin figures wins.
                spinRpm = wheelSpin * 9_000;
            }
            double rpm = Math.max(speedRpm, StartClutch.IDLE_RPM + spinRpm);
            // The result is at least idle and at most 15000, and never below the synced start RPM.
            return Math.max(startRpm, Math.max(StartClutch.IDLE_RPM, Math.min(15_000, rpm)));
        }
        return startRpm;
    }

    public float getWheelRotation() {
        return wheelRotation;
    }

    public float getWheelRotationO() {
        return wheelRotationO;
    }

    public float getRearWheelRotation() {
        return rearWheelRotation;
    }

    public float getRearWheelRotationO() {
        return rearWheelRotationO;
    }

    public float getSteerAngle() {
        return steerAngle;
    }

    public float getSteerAngleO() {
        return steerAngleO;
    }

    public float getBodyRoll() {
        return bodyRoll;
    }

    public float getBodyRollO() {
        return bodyRollO;
    }

    public float getBodyPitch() {
        return bodyPitch;
    }

    public float getBodyPitchO() {
        return bodyPitchO;
    }

    public float getWheelSpin() {
        return wheelSpin;
    }

    public float getSpeedMs() {
        return (float) physicsHorizontalSpeedMs();
    }

    private double physicsHorizontalSpeedMs() {
        // Blocks per tick to m/s at 20 ticks per second.
        return Math.hypot(physicsVelocityX, physicsVelocityZ) * 20.0;
    }

    /**
     * Only when physics velocity is below 1e-6 blocks per tick is it refilled from the entity
     * motion. This picks up motion set from outside while the car is parked; a moving car keeps
     * its own physics velocity.
     */
    private void seedPhysicsVelocityFromDeltaIfIdle() {
        if (Math.hypot(physicsVelocityX, physicsVelocityZ) > 1.0e-6) {
            return;
        }
        Vec3 velocity = m_20184_();
        physicsVelocityX = velocity.f_82479_;
        physicsVelocityY = velocity.f_82480_;
        physicsVelocityZ = velocity.f_82481_;
    }

    public float getMaxSpeedMs() {
        // A constant, not tied to the current gear or setup.
        return (float) CarPhysics.NOMINAL_TOP_SPEED_MS; // ~338 km/h
    }

    public float getSlipFactor() {
        return slipFactor;
    }

    public boolean isSpunOut() {
        return spinOut;
    }

    public CarSkin getSkin() {
        // CarSkin.byOrdinal resolves the stored ordinal.
        return CarSkin.byOrdinal(this.f_19804_.m_135370_(DATA_SKIN));
    }

    public void setSkin(CarSkin skin) {
        this.f_19804_.m_135381_(DATA_SKIN, skin.ordinal());
    }

    // ── Wheels ────────────────────────────────────────────────────

    private static TireCompound compFromOrdinal(int ord) {
        // -1 marks an empty slot and returns null; any other ordinal goes to
        // TireCompound.byOrdinal.
        return ord < 0 ? null : TireCompound.byOrdinal(ord);
    }

    private static EntityDataAccessor<Integer> wheelSlotAccessor(int slot) {
        // Slot 3 and any other number fall through to the rear right wheel.
        return switch (slot) {
            case 0 -> DATA_WHEEL_FL;
            case 1 -> DATA_WHEEL_FR;
            case 2 -> DATA_WHEEL_RL;
            default -> DATA_WHEEL_RR;
        };
    }

    private static EntityDataAccessor<Float> tireWearAccessor(int slot) {
        return switch (slot) {
            case 0 -> DATA_TIRE_WEAR_FL;
            case 1 -> DATA_TIRE_WEAR_FR;
            case 2 -> DATA_TIRE_WEAR_RL;
            default -> DATA_TIRE_WEAR_RR;
        };
    }

    /** The tire compound mounted in a wheel slot (0 = FL, 1 = FR, 2 = RL, 3 = RR), or {@code null} if missing. */
    public TireCompound getWheelCompound(int slot) {
        return compFromOrdinal(this.f_19804_.m_135370_(wheelSlotAccessor(slot)));
    }

    public boolean isWheelInstalled(int slot) {
        // Any ordinal of 0 or more counts as mounted.
        return this.f_19804_.m_135370_(wheelSlotAccessor(slot)) >= 0;
    }

    /** True only when all four wheels are mounted. */
    public boolean allWheelsInstalled() {
        // Any empty slot makes this false, and the tick then gives no throttle or steering.
        for (int i = 0; i < 4; i++) {
            if (!isWheelInstalled(i)) return false;
        }
        return true;
    }

    public int installedWheelCount() {
        int n = 0;
        for (int i = 0; i < 4; i++) if (isWheelInstalled(i)) n++;
        return n;
    }

    /**
     * Fitting a tire to an empty slot starts it at the current average wear of the other mounted
     * tires. For example, two tires at 0.2 and 0.4 give a new tire 0.3, and with none mounted it
     * starts at 0. The synced average is refreshed after the slot changes.
     */
    private void setWheelSlot(int slot, TireCompound comp) {
        boolean wasEmpty = !isWheelInstalled(slot);
        if (comp != null && wasEmpty) {
            setTireWear(slot, getTireWear());
        }
        this.f_19804_.m_135381_(wheelSlotAccessor(slot), comp == null ? -1 : comp.ordinal());
        syncAverageTireWear();
    }

    /** Average wear of the installed wheels. */
    public float getTireWear() {
        return averageInstalledTireWear();
    }

    public float getTireWear(int slot) {
        // Returns the stored wear even for an empty slot.
        return this.f_19804_.m_135370_(tireWearAccessor(slot));
    }

    private void setTireWear(int slot, float wear) {
        // Wear is clamped into 0..1, so 1.2 is stored as 1.
        this.f_19804_.m_135381_(tireWearAccessor(slot), Math.max(0, Math.min(1, wear)));
    }

    /**
     * Writes all four slots, mounted or not, then refreshes the average.
     */
    private void setAllTireWear(float wear) {
        for (int slot = 0; slot < 4; slot++) {
            setTireWear(slot, wear);
        }
        syncAverageTireWear();
    }

    private float averageInstalledTireWear() {
        int n = 0;
        float sum = 0f;
        for (int slot = 0; slot < 4; slot++) {
            if (isWheelInstalled(slot)) {
                sum += getTireWear(slot);
                n++;
            }
        }
        // Averages only mounted slots; with none mounted the result is 0 instead of dividing by
        // zero.
        return n == 0 ? 0f : sum / n;
    }

    private void syncAverageTireWear() {
        this.f_19804_.m_135381_(DATA_TIRE_WEAR, averageInstalledTireWear());
    }

    /** Tyre warm-up, 0 = cold … 1 = full operating temperature. */
    public float getTireWarmth() {
        return this.f_19804_.m_135370_(DATA_TIRE_WARMTH);
    }

    public float getRainSoak() {
        return this.f_19804_.m_135370_(DATA_RAIN_SOAK);
    }

    /** Track wetness 0..1 from the rain soak level, after a grace share of the configured soak time. */
    public double getTrackWetness() {
        // The configured soak time is treated as at least 1 second. For example, a soak time of
        // 100 gives a grace of 15 and a span of 85, so a soak of 57.5 gives (57.5 - 15) / 85 =
        // 0.5, and any soak below 15 gives 0.
        double soakTime = Math.max(1.0, FormulaConfig.WET_SOAK_TIME.get());
        double grace = soakTime * 0.15;
        double span = Math.max(0.001, soakTime - grace);
        return Math.max(0.0, Math.min(1.0, (getRainSoak() - grace) / span));
    }

    // Car-local wheel contact point [forward, right] in blocks.
    private static double[] wheelLocalOffset(int slot) {
        // Offsets are [forward, right] in blocks. The front axle is 1.84 ahead, the rear 1.56
        // behind, and each wheel 0.81 to the side, with negative values on the left.
        return switch (slot) {
            case 0 -> new double[]{1.84, -0.81};
            case 1 -> new double[]{1.84, 0.81};
            case 2 -> new double[]{-1.56, -0.81};
            default -> new double[]{-1.56, 0.81};
        };
    }

    /** World-space wheel contact point for a slot. */
    private Vec3 wheelWorldPos(int slot) {
        double[] offset = wheelLocalOffset(slot);
        double yawRad = Math.toRadians(m_146908_());
        // "Forward" for yaw Y is (-sin(yaw), cos(yaw)); its right-hand
        // perpendicular in the horizontal plane is (-cos(yaw), -sin(yaw)).
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        // This right vector, (-cos, -sin), is the one used by the hull frame, smoke, surface
        // sampling and marker detection.
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        return new Vec3(m_20185_() + offset[0] * fX + offset[1] * rX, m_20186_(),
            m_20189_() + offset[0] * fZ + offset[1] * rZ);
    }

    /** Closest wheel of the requested install state to a horizontal point, or -1. */
    private int nearestWheelSlot(double px, double pz, boolean wantInstalled) {
        // Compares squared horizontal distances, and the first slot wins a tie because the test is
        // strictly smaller. Returns -1 when no slot has the wanted install state.
        int best = -1;
        double bestSq = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            if (isWheelInstalled(i) != wantInstalled) continue;
            Vec3 w = wheelWorldPos(i);
            double d = (w.f_82479_ - px) * (w.f_82479_ - px) + (w.f_82481_ - pz) * (w.f_82481_ - pz);
            if (d < bestSq) {
                bestSq = d;
                best = i;
            }
        }
        return best;
    }

    /** Install a tire into the empty slot nearest the player. Returns the slot, or -1. */
    public int installWheelNearest(Player player, TireCompound compound) {
        // Picks among empty slots only, so -1 means all four wheels are already mounted.
        int slot = nearestWheelSlot(player.m_20185_(), player.m_20189_(), false);
        if (slot < 0) return -1;
        setWheelSlot(slot, compound);
        return slot;
    }

    /** Pit-crew swap: fits four fresh tires and clears all per-tire wear. */
    public void installPitStopTireSet(TireCompound compound) {
        // Each setWheelSlot may copy average wear into an empty slot, but setAllTireWear then sets
        // every slot to 0 anyway.
        for (int slot = 0; slot < 4; slot++) {
            setWheelSlot(slot, compound);
        }
        setAllTireWear(0f);
        // New tires start cold, so grip drops to the compound's cold grip until they warm up.
        this.f_19804_.m_135381_(DATA_TIRE_WARMTH, 0f);
        this.pitStopServicedThisVisit = true;
        this.f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, true);
        // The 200-tick lock and the visit flag together stop onPitStopBlock from stopping the car
        // again while it drives out.
        this.pitStopServiceLockUntilGameTime = m_9236_().m_46467_() + 200L;
        this.pitStopLastContactGameTime = m_9236_().m_46467_();
    }

    /** On the client only, marks the pit stop service as locked. */
    public void markPitStopServiceAcceptedClientSide() {
        // Only on the client; the server sets the lock in installPitStopTireSet.
        if (!m_9236_().f_46443_) {
            return;
        }
        this.f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, true);
    }

    private boolean isPitStopServiceLocked() {
        return this.f_19804_.m_135370_(DATA_PIT_STOP_LOCKED);
    }

    /** Remove the installed wheel nearest the player. Returns its compound, or null if none is installed. */
    public TireCompound removeWheelNearest(Player player) {
        // Only mounted slots are candidates, and null means no wheel is mounted.
        int slot = nearestWheelSlot(player.m_20185_(), player.m_20189_(), true);
        if (slot < 0) return null;
        TireCompound comp = getWheelCompound(slot);
        setWheelSlot(slot, null);
        // When the last wheel comes off, wear and warmth reset, so the next set starts fresh.
        if (installedWheelCount() == 0) {
            setAllTireWear(0f);
            this.f_19804_.m_135381_(DATA_TIRE_WARMTH, 0f);
        }
        return comp;
    }

    /**
     * Grip multiplier for physics, from the installed tire compounds.
     * weatherGrip × warmth factor × wear factor. Cold tires are temporarily weak;
     * worn tires stay slightly weaker. Zero with no wheels installed.
     */
    private double computeTireGrip() {
        // With no wheels mounted grip is 0. Otherwise weather grip and cold grip are averaged over
        // mounted wheels only.
        int n = installedWheelCount();
        if (n == 0) return 0.0;
        double wetness = getTrackWetness();
        // The car counts as in the rain if the synced wet flag is set or the level reports rain at
        // its position.
        boolean raining = this.f_19804_.m_135370_(DATA_WET)
            || m_9236_().m_46758_(m_20183_());
        double gripSum = 0.0;
        double coldSum = 0.0;
        for (int i = 0; i < 4; i++) {
            TireCompound c = getWheelCompound(i);
            if (c == null) continue;
            gripSum += c.effectiveGrip(wetness, raining);
            // A rain tire in the rain never has cold grip below 0.96, so it is nearly at full grip
            // before warming.
            coldSum += (c.rainTire() && raining) ? Math.max(c.coldGrip(), 0.96) : c.coldGrip();
        }
        double weatherGrip = gripSum / n;
        double avgCold = coldSum / n;
        // Warmth moves grip from the cold value to full. For example, average cold grip 0.7 with
        // warmth 0.5 gives 0.85.
        double warmthFactor = avgCold + (1.0 - avgCold) * getTireWarmth();
        // Fully worn tires lose 35 percent. Continuing the example, wear 0.2 gives 0.93, and with
        // weather grip 1.0 the result is 1.0 × 0.85 × 0.93 ≈ 0.79.
        double wearFactor = 1.0 - 0.35 * getTireWear();
        return weatherGrip * warmthFactor * wearFactor;
    }

    // Tyre warmth 0..1, server-synced.
    private static final EntityDataAccessor<Float> DATA_TIRE_WARMTH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    // Accumulated rain soak in seconds, capped at the configured soak time.
    // Server-authoritative; clients mirror it.
    private static final EntityDataAccessor<Float> DATA_RAIN_SOAK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Yaw rate in degrees per second, carried between physics steps. Collision kicks add to it and
     * are clamped to about ±200.5 degrees per second.
     */
    private float yawRate = 0.0f;
    // Build-up toward a spin, carried between physics ticks — see CarPhysicsState.spinCommit.
    private float spinCommit = 0.0f;

    // Last tick's longitudinal and lateral acceleration, from CarPhysics
    private float accelLong = 0.0f;
    /**
     * Longitudinal acceleration feeds the braking and drive terms in tireWearLoadMultiplier, and
     * lateral acceleration feeds the lateral load term.
     */
    private float accelLat  = 0.0f;

    // Interpolation steps for remote updates
    private int lerpSteps;
    /**
     * Telemetry buffer filled by CarPhysics.tick only when telemetry logging runs on the client.
     */
    private final CarPhysics.Telemetry telemetry = new CarPhysics.Telemetry();
    /**
     * Counts ticks between telemetry lines; logTelemetry runs every 20th tick.
     */
    private int telemetryTicks;

    /**
     * Speeds in km/h for the MOVE log line: requested after the speed caps, left after hull
     * collision, and actually moved.
     */
    private double debugRequestedKmh;

    private double debugHullKmh;

    private double debugMovedKmh;

    /**
     * Hull hit details from the latest block collision pass. debugHullHit also stops the step
     * retry and the speed keeping after a step.
     */
    private boolean debugHullHit;

    private double debugHullFreeFraction = 1.0;

    private double debugHullImpactMs;

    private String debugHullBlock = "none";

    /** Runs rain soak, tyre warmth and per-wheel wear once per server tick. */
    private void advanceTireState(boolean raining) {
        // Server-only tyre update. Soak changes even with no tires mounted; warmth and wear need
        // at least one mounted tire.
        double speedMs = getSpeedMs();
        double dt = 0.05; // one server tick
        double soakTime = Math.max(1.0, FormulaConfig.WET_SOAK_TIME.get());

        // --- Rain soak: a single car-level value, building in the rain and drying slightly faster. ---
        float soak = getRainSoak();
        // Rain adds 0.05 s of soak per tick and drying removes 0.065 s, so a fully soaked car
        // takes about 1 / 1.3 of the soak time to dry.
        soak += (float) (raining ? dt : -dt * 1.3);
        soak = (float) Math.max(0.0, Math.min(soakTime, soak));
        f_19804_.m_135381_(DATA_RAIN_SOAK, soak);

        int n = installedWheelCount();
        // With nothing mounted, warmth and wear are left untouched, and the average is not
        // refreshed here.
        if (n == 0) return; // nothing fitted — nothing to warm or wear.

        // Average warm-up time over the fitted compounds.
        double avgWarmup = 0.0;
        for (int i = 0; i < 4; i++) {
            TireCompound c = getWheelCompound(i);
            if (c != null) avgWarmup += c.warmupSeconds();
        }
        // Average warm-up time over the mounted compounds, used for both heating and cooling.
        avgWarmup /= n;

        float warmth = getTireWarmth();

        // --- Warmth: build with speed and slip heat while grounded; otherwise decay slowly. ---
        double heat = Math.min(1.0, speedMs / 20.0) + slipFactor * 0.5;
        boolean grounded = hasWheelGroundContact();
        // Example: heat 0.6 with a 30 s warm-up adds 0.6 × 0.05 / 30 = 0.001 per tick. Off the
        // ground, or with almost no heat, warmth falls eight times slower than that base rate.
        if (grounded && heat > 0.02) {
            warmth += (float) (heat * dt / avgWarmup);
        } else {
            warmth -= (float) (dt / (avgWarmup * 8.0));
        }
        warmth = (float) Math.max(0.0, Math.min(1.0, warmth));

        // --- Wear: every mounted wheel wears only with ground contact, scaled by its corner load. ---
        if (grounded && speedMs > 1.0) {
            // Sliding triples wear at slip 1. The speed share reaches 1 at 60 m/s and is capped at
            // 1.5, at 90 m/s.
            double slideWear = 1.0 + slipFactor * 2.0;
            double speedFrac = Math.min(1.5, speedMs / 60.0);
            for (int slot = 0; slot < 4; slot++) {
                TireCompound c = getWheelCompound(slot);
                if (c == null) continue;
                double wearRate = c.wearRate() * c.wearWeatherMultiplier(raining);
                double slotLoad = tireWearLoadMultiplier(slot);
                float wear = getTireWear(slot);
                // Example: wear rate 0.01, slip 0 and 30 m/s (share 0.5) with load 1.0 adds 0.01 ×
                // 1 × 0.5 × 1 × 0.05 = 0.00025 per tick.
                wear = (float) Math.min(1.0, wear + wearRate * slideWear * speedFrac * slotLoad * dt);
                setTireWear(slot, wear);
            }
        }
        // Warmth is written only when at least one tire is mounted, and the average wear is then
        // refreshed.
        f_19804_.m_135381_(DATA_TIRE_WARMTH, warmth);
        syncAverageTireWear();
    }


    /** Rough per-corner wear multiplier: fronts scrub with steering and braking, rears with drive and wheelspin. */
    private double tireWearLoadMultiplier(int slot) {
        // Steering scrub reaches full at 35 m/s. Braking and drive loads use the sign of
        // accelLong, so only one of them is non-zero, and each reaches 1 at 18.
        double steerScrub = Math.abs(getSteer()) * Math.min(1.0, getSpeedMs() / 35.0);
        double brakingLoad = Math.max(0.0, Math.min(1.0, -accelLong / 18.0));
        double driveLoad = Math.max(0.0, Math.min(1.0, accelLong / 18.0));
        // Lateral load is at most 0.22 and is added on one side and taken from the other.
        double lateralLoad = Math.min(0.22, Math.abs(accelLat) / 45.0);
        double side = (slot == 0 || slot == 2) ? -1.0 : 1.0; // left wheels negative, right wheels positive.
        // With steer at or above 0 the left wheels, slots 0 and 2, gain the lateral load; with
        // negative steer the right wheels do.
        double steerSide = getSteer() >= 0 ? -side : side; // the loaded side follows the steer direction.
        double multiplier = 1.0 + lateralLoad * steerSide;

        if (slot == 0 || slot == 1) {
            // Fronts add scrub and braking. For example, steer 0.5 at 35 m/s with no braking adds
            // 0.175.
            multiplier += steerScrub * 0.35 + brakingLoad * 0.18;
        } else {
            multiplier += wheelSpin * 0.65 + driveLoad * 0.12;
        }
        // The result stays within 0.75..1.45 of the base wear.
        return Math.max(0.75, Math.min(1.45, multiplier));
    }

    /**
     * Scans cars within 20 blocks and counts only one that is 4.5 to 16 blocks ahead, under 2.2
     * blocks to the side and within 2 blocks of height. The factor falls linearly from 1 at 4.5
     * ahead to 0 at 16, for example 0.5 at 10.25, and the strongest car wins.
     */
    public double calculateSlipstreamFactor() {
        if (m_9236_() == null) return 0.0;
        List<FormulaCarEntity> otherCars = m_9236_().m_6443_(FormulaCarEntity.class,
                this.m_20191_().m_82400_(20.0), car -> car != this);
        if (otherCars.isEmpty()) return 0.0;

        double maxFactor = 0.0;
        double yawRad = Math.toRadians(m_146908_());
        double facingX = -Math.sin(yawRad);
        double facingZ = Math.cos(yawRad);
        // +x offset in car-local space is to the car's right.
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);

        for (FormulaCarEntity other : otherCars) {
            double dx = other.m_20185_() - m_20185_();
            double dy = other.m_20186_() - m_20186_();
            double dz = other.m_20189_() - m_20189_();

            double dForward = (dx * facingX) + (dz * facingZ);
            double dLateral = (dx * rightX) + (dz * rightZ);

            // Only reward direct trailing; a slight sideways offset is allowed for line choice.
            if (dForward >= 4.5 && dForward <= 16.0 && Math.abs(dLateral) < 2.2 && Math.abs(dy) < 2.0) {
                double factor = 1.0 - ((dForward - 4.5) / 11.5);
                if (factor > maxFactor) {
                    maxFactor = factor;
                }
            }
        }
        return maxFactor;
    }


    /**
     * Range is speed times the given seconds, at least 6 blocks. For example, 50 m/s over 1 s
     * looks 50 blocks ahead, within 3 blocks to the side and of height. The search box adds 4
     * blocks of margin.
     */
    public boolean hasCarAheadWithin(double seconds) {
        if (m_9236_() == null) return false;
        double speedMs = physicsHorizontalSpeedMs();
        double range = Math.max(6.0, speedMs * seconds);
        List<FormulaCarEntity> others = m_9236_().m_6443_(FormulaCarEntity.class,
                m_20191_().m_82400_(range + 4.0), car -> car != this);
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX =  Math.cos(yawRad), rZ = Math.sin(yawRad);
        for (FormulaCarEntity other : others) {
            double dx = other.m_20185_() - m_20185_();
            double dy = other.m_20186_() - m_20186_();
            double dz = other.m_20189_() - m_20189_();
            double dForward = dx * fX + dz * fZ;
            double dLateral = dx * rX + dz * rZ;
            if (dForward > 0.0 && dForward <= range && Math.abs(dLateral) < 3.0 && Math.abs(dy) < 3.0) return true;
        }
        return false;
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        // The base tick runs first, then the car's own steps.
        super.m_8119_();

        // Only the controlling client reads keys and runs prediction; pending interpolation is
        // dropped so the server's position updates do not pull it back.
        if (m_9236_().f_46443_ && m_6109_()) {
            // Locally controlled on this client: drop pending interpolation, keep the current position
            // and send the local input.
            lerpSteps = 0;
            m_217006_(m_20185_(), m_20186_(), m_20189_());
            readLocalInputAndBroadcast();
        }

        // Previous values are copied before anything changes this tick, including on remote
        // clients.
        wheelRotationO = wheelRotation;
        rearWheelRotationO = rearWheelRotation;
        steerAngleO = steerAngle;
        bodyRollO = bodyRoll;
        bodyPitchO = bodyPitch;

        // Remote clients stop here after interpolating and mirroring, with no physics, collision
        // or timing.
        if (m_9236_().f_46443_ && !m_6109_()) {
            // Remote client view: no local physics, just follow the synced state.
            tickRemoteView();
            return;
        }

        // No driver on the server: stop the car.
        if (m_6688_() == null && !m_9236_().f_46443_) stopDrivingMotion(m_20184_().f_82480_);

        // Pit stop handling while the car is over a pit stop block
        if (isOverPitStop()) onPitStopBlock(m_20183_());

        // Slipstream factor: 0.0 alone -> up to 1.0 when tucked tightly behind another formula car
        double slipstreamFactor = calculateSlipstreamFactor();

        // Server only. The detector is told the current start sequence, whether the start lock
        // applies to a car with a driver, and the current position, which later hasMoved checks
        // compare against.
        if (!m_9236_().f_46443_) {
            falseStartDetector.observe(RaceSession.startSequenceId(),
                    RaceSession.isStartLocked(m_9236_().m_46467_()) && m_6688_() != null,
                    m_20185_(), m_20189_());
        }

        // Auto gearbox steps the start clutch itself.
        if (isAutoGearbox()) updateStartClutch(false);

        // While the start clutch is held or engaging the car stays in first gear; clutch release ticks and
        // start RPM are synced each tick.
        if (isStartClutchActive() || startClutch.isEngaging()) setGear(1);
        // Release ticks and start RPM are synced every tick. While engaging, the RPM is the launch
        // RPM; otherwise StartClutch.nextRpm moves it from its last value using clutch state and
        // throttle.
        f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, startClutch.releaseTicks());
        f_19804_.m_135381_(DATA_START_RPM, startClutch.isEngaging()
                ? startClutch.launchRpm()
                : StartClutch.nextRpm(f_19804_.m_135370_(DATA_START_RPM), isStartClutchActive(), getThrottle()));

        float currentBattery = getErsCharge();
        float throttle = getThrottle();
        boolean boostPressed = isBoostActive();
        int mode = getErsMode();

        // The gear is read after the clutch may have forced first gear.
        int currentGear = getGear();
        // Horizontal speed in blocks per tick, used for ERS regeneration.
        double speed = physicsHorizontalSpeedMs() / 20.0;

        // Race control can freeze the car regardless of the driver's inputs.
        boolean raceControlLocked = isRaceControlMovementLocked();

        // No power in neutral, with wheels missing, under a race control lock or while the start clutch is held.
        boolean drivable = allWheelsInstalled() && !raceControlLocked;
        // No power in neutral, with a wheel missing, under a race lock or while the clutch is
        // held. A braking value is dropped as well in those cases.
        float finalThrottle = (currentGear == 0 || !drivable || isStartClutchActive()) ? 0.0f : throttle;
        // A wheelless or race-locked car can't steer either.
        float steerInput = drivable ? getSteer() : 0.0f;

        // Pit lane and red flag cap both the gear top speed and the final horizontal speed.
        boolean pitLaneLimited = isOnPitLane();
        boolean redFlagLimited = isRedFlagSpeedLimited();
        double speedLimitMs = Double.POSITIVE_INFINITY;
        CarSetup setup = getCarSetup();
        // Neutral and gear -1 use first gear's top speed, scaled by the setup gear ratio
        // multiplier.
        double gearMaxSpeedMs = maxSpeedForGear(Math.max(1, currentGear)) * setup.gearRatioMultiplier();
        if (pitLaneLimited) {
            // 80 km/h is about 22.2 m/s. Both limits use min, so a pit lane car under a red flag
            // stays at 80.
            speedLimitMs = Math.min(speedLimitMs, 80.0 / 3.6);
            gearMaxSpeedMs = Math.min(gearMaxSpeedMs, 80.0 / 3.6);
        }
        if (redFlagLimited) {
            // A higher ceiling than the pit lane.
            speedLimitMs = Math.min(speedLimitMs, 100.0 / 3.6);
            gearMaxSpeedMs = Math.min(gearMaxSpeedMs, 100.0 / 3.6);
        }

        // --- ERS BOOST LOGIC ---
        boolean ersDisabled = isErsDisabledByFlag();
        // A flag that disables ERS also resets a stored positive mode to 0 in synced data.
        if (ersDisabled && mode > 0) { mode = 0; setErsMode(mode); }
        // A flag that disables ERS also blocks the overtake mode.
        boolean overtakeAllowed = isOvertakeAllowed() && !ersDisabled;

        // Determine if this is an ACTIVE BOOST tick or a regular CHARGE tick
        int ersBoostMode = 0;
        // Fraction of max thrust the ERS electric motor adds (only while boosting).
        double ersPowerFraction = 0.0;
        // Boost fires only when ERS is allowed, the clutch is free, race control does not lock the
        // car, the key is held, the battery is above 0.1, a forward gear is in, mode is positive,
        // and mode 2 also has overtake allowed. Anything else is a charging tick.
        if (ersDisabled || isStartClutchActive() || raceControlLocked || (!boostPressed || currentBattery <= 0.1f || currentGear <= 0 || mode <= 0 || (mode == 2 && !overtakeAllowed))) {
            // --- CHARGE MODE ---
            // Faster car = stronger regeneration.
            float speedFrac = (float) Math.min(1.0, speed / 2.0);
            // speedFrac reaches 1 at 2 blocks per tick (40 m/s). For example, at 20 m/s (0.5)
            // braking adds 0.38 × 0.5 = 0.19 per tick.
            float rate = 0f;
            if (throttle < 0f)      rate = 0.38f;  // Braking: fast regen
            else if (throttle == 0f) rate = 0.20f; // Coasting
            // Under throttle: no regen.
            currentBattery += rate * speedFrac;
        } else {
            // --- ACTIVE BOOST MODE ---
            ersBoostMode = mode;
            // Overtake drains 0.6 per tick, emptying a full battery in about 167 ticks (8.3 s).
            // The balanced drain of 0.35 lasts about 286 ticks.
            if (mode == 2) {
                // Overtake: heavy drain, full ERS power
                currentBattery -= 0.60f;
                ersPowerFraction = 1.0;
            } else {
                // Balanced: lighter drain
                currentBattery -= 0.35f;
                ersPowerFraction = 0.75; // three quarters of full ERS power
            }
        }
        // True only while the ERS electric motor is actually producing thrust
        boolean ersActive = ersBoostMode > 0;
        // The clamp in setErsCharge keeps a drain past zero at 0, for example 0.3 - 0.6 gives 0.
        setErsCharge(currentBattery);

        // Server: update synced state for clients (dirty air, wet, overtake) then tyre state
        if (!m_9236_().f_46443_) {
            // Dirty air, wet and overtake flags are recomputed on the server each tick; clients
            // read them from synced data.
            f_19804_.m_135381_(DATA_DIRTY_AIR, hasDirtyAir());
            boolean raining = m_9236_().m_46758_(m_20183_());
            f_19804_.m_135381_(DATA_WET, raining);
            // Overtake is allowed ONLY if there is a car directly in front within one second
            f_19804_.m_135381_(DATA_OVERTAKE_OK, !isErsDisabledByFlag() && hasCarAheadWithin(1.0));
            // Runs after the wet flag is updated, with the same rain test.
            advanceTireState(raining);
        }

        // Client: mirror the server's spin-out flag
        if (m_9236_().f_46443_) {
            // The driving client takes the server's spin-out flag before building its physics
            // state.
            spinOut = f_19804_.m_135370_(DATA_SPIN_OUT);
        }

        // Seed the physics velocity from the entity motion when idle, then build the physics state.
        seedPhysicsVelocityFromDeltaIfIdle();
        // Writes a trace line only within five ticks after a car collision and only with telemetry
        // logging on.
        logCarCollisionVelocityTrace("prePhysics");
        // The physics state is built from the carried fields plus current yaw and ERS charge.
        CarPhysicsState currentState = new CarPhysicsState(physicsVelocityX, physicsVelocityZ, m_146908_(), yawRate, steerAngle, getErsCharge(), bodyRoll, bodyPitch, wheelSpin, accelLong, accelLat, slipFactor, spinOut, spinCommit);

        // Tyre grip and the surface under each of the four wheel positions.
        double tireGrip = computeTireGrip();
        // Surfaces are sampled at the same four offsets as wheelLocalOffset.
        SurfaceContact surfaceFL = sampleWheelSurface(1.84, -0.81);
        SurfaceContact surfaceFR = sampleWheelSurface(1.84,  0.81);
        SurfaceContact surfaceRL = sampleWheelSurface(-1.56, -0.81);
        SurfaceContact surfaceRR = sampleWheelSurface(-1.56,  0.81);
        // One ground test feeds physics, the vertical push below and the hull sweep.
        boolean grounded = hasWheelGroundContact();
        // The clutch engagement passed to physics is 0 while the clutch is held, otherwise derived
        // from the release ticks; a launch RPM is given only while engaging.
        CarInput input = new CarInput(finalThrottle, steerInput, slipstreamFactor, ersActive, gearMaxSpeedMs,
                FormulaConfig.STEER_RAMP_TIME.get(), FormulaConfig.STEER_RETURN_TIME.get(), getEngineRpm(), ersBoostMode)
                .withEnvironment(surfaceFL, surfaceFR, surfaceRL, surfaceRR,
                        false, f_19804_.m_135370_(DATA_DIRTY_AIR), grounded)
                .withTires(tireGrip)
                .withErsPowerFraction(ersPowerFraction)
                .withSetup(setup)
                .withStartClutch(isStartClutchActive() ? 0.0 : StartClutch.engagement(startClutch.releaseTicks()),
                        startClutch.isEngaging() ? startClutch.launchRpm() : 0.0);

        // Telemetry is collected only on the client and only with the config switch on.
        boolean tlmEnabled = m_9236_().f_46443_ && FormulaConfig.TELEMETRY_LOG.get();
        CarPhysicsState nextState = CarPhysics.tick(currentState, input, tlmEnabled ? telemetry : null);
        // The clutch machine advances after physics, so this step used the engagement from before
        // the advance.
        startClutch.advance();

        // The physics result replaces the carried state, which the next tick reads back.
        yawRate = (float) nextState.yawRate();
        steerAngle = (float) nextState.steerAngle();
        bodyRoll = (float) nextState.bodyRollDeg();
        bodyPitch = (float) nextState.bodyPitchDeg();
        wheelSpin = (float) nextState.wheelSpin();
        accelLong = (float) nextState.longAccel();
        accelLat  = (float) nextState.latAccel();
        slipFactor = (float) nextState.slipFactor();
        spinOut = nextState.spinOut();
        spinCommit = (float) nextState.spinCommit();

        // Server: publish the visual state for clients.
        if (!m_9236_().f_46443_) {
            // Server only; remote clients read these in tickRemoteView.
            f_19804_.m_135381_(DATA_VIS_STEER_ANGLE, steerAngle);

            f_19804_.m_135381_(DATA_VIS_BODY_ROLL, bodyRoll);
            f_19804_.m_135381_(DATA_VIS_BODY_PITCH, bodyPitch);

            f_19804_.m_135381_(DATA_VIS_WHEEL_SPIN, wheelSpin);
            f_19804_.m_135381_(DATA_VIS_SLIP_FACTOR, slipFactor);

            f_19804_.m_135381_(DATA_SPIN_OUT, spinOut);
        }

        // Tyre smoke: client-only particles.
        if (m_9236_().f_46443_) spawnTireSmoke();

        // Apply the resolved state to the entity's vanilla rotation fields and velocity.
        float newYaw = (float) nextState.yawDegrees();
        // The new yaw goes to the three rotation setters so body and head agree with the car.
        m_146922_(newYaw);
        m_5618_(newYaw);
        m_5616_(newYaw);
        double verticalMotion;
        // Grounded cars get a fixed -0.08 push; airborne cars add -0.08 to their current vertical
        // motion each tick.
        if (grounded) {
            // Grounded: a small constant downward push keeps the car on the surface.
            verticalMotion = -0.08;
        } else {
            verticalMotion = m_20184_().f_82480_ - 0.08;
        }
        double nextVelocityX = nextState.velocityX();
        double nextVelocityZ = nextState.velocityZ();
        // Race lock zeroes velocity after physics too, so the car cannot creep while locked.
        if (raceControlLocked) {
            // Pin the whole dynamic state, not just throttle.
            nextVelocityX = 0.0;
            nextVelocityZ = 0.0;
            yawRate = 0.0f;
            wheelSpin = 0.0f;
            accelLong = 0.0f;
            accelLat = 0.0f;
            slipFactor = 0.0f;
            spinOut = false;
            spinCommit = 0.0f;
        }

        // The pit-lane and red-flag limits are hard caps on the horizontal velocity.
        if (Double.isFinite(speedLimitMs)) {
            // Example: an 80 km/h cap is 22.22 m/s, about 1.111 blocks per tick. A velocity of 1.5
            // is scaled by 0.74, keeping its direction.
            double maxBlocksPerTick = speedLimitMs / 20.0;
            double horizontal = Math.hypot(nextVelocityX, nextVelocityZ);
            if (horizontal > maxBlocksPerTick) {
                double scale = maxBlocksPerTick / horizontal;
                nextVelocityX *= scale;
                nextVelocityZ *= scale;
            }
        }
        // Debug speeds start equal to the capped request and are lowered by the later passes.
        debugRequestedKmh = Math.hypot(nextVelocityX, nextVelocityZ) * 20.0 * 3.6;
        debugHullKmh = debugRequestedKmh;
        debugMovedKmh = debugRequestedKmh;
        debugHullHit = false;
        debugHullFreeFraction = 1.0;
        debugHullImpactMs = 0.0;
        debugHullBlock = "none";
        // Clears the car collision debug once per game time, so a record another car wrote earlier
        // this tick survives.
        resetCarCollisionDebugForTick();

        // The collision passes read and rewrite this motion, so it must be set before them.
        m_20334_(nextVelocityX, verticalMotion, nextVelocityZ);

        // Resolve contact with other cars first, then the hull against blocks.
        collideWithOtherCars();

        // Blocks are handled after cars, so a car pushed by another car still cannot be driven
        // into a wall.
        collideHullWithBlocks(grounded);

        // Velocity left after hull collision, used by the step check and debug speeds.
        Vec3 hullVelocity = m_20184_();
        // Hull speed is read after both collision passes.
        debugHullKmh = hullVelocity.m_165924_() * 20.0 * 3.6;

        // Move with step assist; the start position also begins the lap timer sweep.
        double lapTimerSweepStartX = m_20185_();
        double lapTimerSweepStartY = m_20186_();
        double lapTimerSweepStartZ = m_20189_();
        // The pre-move position is passed in because the step retry puts the car back there.
        MovementResult moveResult = moveWithStepAssist(m_20184_(), grounded, lapTimerSweepStartX, lapTimerSweepStartY, lapTimerSweepStartZ);
        double movedX = moveResult.x;
        double movedY = moveResult.y;
        double movedZ = moveResult.z;
        // After a clean step up, the hull-cleared speed is kept instead of the shorter distance
        // measured over the step.
        boolean preserveStepSpeed = shouldPreserveSpeedAfterStep(hullVelocity, movedX, movedY, movedZ);
        if (preserveStepSpeed) {
            debugMovedKmh = hullVelocity.m_165924_() * 20.0 * 3.6;
            // Keep the hull-cleared horizontal speed and take the step's vertical motion.
            physicsVelocityX = hullVelocity.f_82479_;
            // The step's vertical movement becomes the vertical velocity, while horizontal speed
            // is unchanged.
            physicsVelocityY = movedY;
            physicsVelocityZ = hullVelocity.f_82481_;
            m_20334_(hullVelocity.f_82479_, movedY, hullVelocity.f_82481_);
        } else {
            debugMovedKmh = Math.hypot(movedX, movedZ) * 20.0 * 3.6;
            // Commit the moved result as the velocity for the next physics tick.
            physicsVelocityX = movedX;
            // Otherwise the actual displacement of this tick becomes the next physics velocity, so
            // hitting something slows the car.
            physicsVelocityY = movedY;
            physicsVelocityZ = movedZ;
            m_20334_(movedX, movedY, movedZ);
        }

        // Server: moving during the start lock is a false start.
        if (!m_9236_().f_46443_ && RaceSession.isStartLocked(m_9236_().m_46467_())
                && falseStartDetector.hasMoved(m_20185_(), m_20189_())
                && m_6688_() instanceof ServerPlayer driver) {
            // Only player drivers get the penalty, and only during the start lock once the
            // detector reports movement.
            triggerFalseStart(driver, m_9236_().m_46467_());
        }
        // Lap timer blocks crossed between the start and end of this tick's move.
        detectLapTimerBlocksUnderCar(lapTimerSweepStartX, lapTimerSweepStartZ, m_20185_(), m_20189_());

        // Every 20th tick writes the telemetry lines.
        if (tlmEnabled && ++telemetryTicks >= 20) {
            telemetryTicks = 0;
            logTelemetry(input);
        }

        // Runs after the move, so knockback uses this tick's final motion.
        ramEntities();

        // Wheel rotation follows this tick's actual forward movement, not the requested velocity.
        double dx = m_20185_() - f_19854_;
        // Rotation uses the actual displacement along the facing. For example, moving 0.5 blocks
        // straight back gives -0.5 and turns the wheels the other way.
        double dz = m_20189_() - f_19856_;
        double[] facing = facingVector(newYaw);
        double actualForwardSpeed = dx * facing[0] + dz * facing[1];
        advanceWheelRotation(actualForwardSpeed);

        // Parts follow the final position and yaw.
        updateHullParts();
        logCarCollisionVelocityTrace("postMove");

    }

    /**
     * Logger for the telemetry, debug, move and collision trace lines.
     */
    private static final Logger TLM_LOG = LogUtils.getLogger();
    /**
     * Last car collision details for the MOVE log line. Both cars of a pair write them, and
     * resetCarCollisionDebugForTick clears them once per game time.
     */
    private boolean debugCarCollisionHit;
    private int debugCarCollisionOtherId = -1;
    private double debugCarCollisionClosingBt;
    private double debugCarCollisionImpulseNs;
    private double debugCarCollisionThisDeltaMs;
    private double debugCarCollisionOtherDeltaMs;
    private double debugCarCollisionFrontal;
    private double debugCarCollisionYawScale;
    private String debugCarCollisionSource = "none";
    private long debugCarCollisionGameTime = Long.MIN_VALUE;
    /**
     * After a collision, trace lines are written for five ticks. The count drops once per tick, on
     * the postMove phase.
     */
    private int debugCarCollisionTraceTicks;
    private int debugCarCollisionTraceOtherId = -1;
    private double debugCarCollisionTraceBeforeMs;
    private double debugCarCollisionTraceAfterMs;
    private double debugCarCollisionTraceImpulseNs;
    private double debugCarCollisionTraceThisDeltaMs;
    private double debugCarCollisionTraceOtherDeltaMs;
    private String debugCarCollisionTraceSource = "none";

    /**
     * Centre position plus forward and right unit vectors for a given yaw, using the same
     * convention as wheelWorldPos.
     */
    private static final class CarSegmentFrame {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;

        CarSegmentFrame(double x, double z, float yaw) {
            double yawRad = Math.toRadians(yaw);
            this.x = x;
            this.z = z;
            this.fX = -Math.sin(yawRad);
            this.fZ = Math.cos(yawRad);
            this.rX = -Math.cos(yawRad);
            this.rZ = -Math.sin(yawRad);
        }
    }

    /**
     * Oriented box on the horizontal plane. Hull boxes use the car's axes, and block boxes use (1,
     * 0) and (0, 1).
     */
    private static final class CarSegmentBox {
        final double x;
        final double z;
        final double fX;
        final double fZ;
        final double rX;
        final double rZ;
        final double halfLength;
        final double halfWidth;

        CarSegmentBox(double x, double z, double fX, double fZ, double rX, double rZ, double halfLength,
                double halfWidth) {
            this.x = x;
            this.z = z;
            this.fX = fX;
            this.fZ = fZ;
            this.rX = rX;
            this.rZ = rZ;
            this.halfLength = halfLength;
            this.halfWidth = halfWidth;
        }
    }

    /**
     * Tries the plain move first. If the car is grounded and blocked low, it tries again from the
     * start position as lift, horizontal move and drop, and keeps that result only if
     * isBetterLowStep accepts it; otherwise it repeats the plain move from the start.
     */
    private MovementResult moveWithStepAssist(Vec3 requestedMove, boolean grounded, double startX, double startY,
            double startZ) {
        // The obstacle sweep runs before moving, while the car is still at the start position.
        boolean lowStepObstacle = hasLowStepObstacleOnHullSweep(requestedMove, startX, startY, startZ);
        this.m_6478_(MoverType.SELF, requestedMove);
        MovementResult normalMove = this.movementFrom(startX, startY, startZ);
        if (!this.shouldRetryLowStep(requestedMove, normalMove, grounded, lowStepObstacle)) {
            return normalMove;
        }

        // Повтор со ступенькой: подъём на блок, сдвиг по горизонтали, затем опускание.
        this.m_6034_(startX, startY, startZ);
        // Lifting 1.001 blocks clears the top of a full block with a small margin.
        this.m_6478_(MoverType.SELF, new Vec3(0.0, 1.001, 0.0));
        MovementResult liftMove = this.movementFrom(startX, startY, startZ);
        // A ceiling that stops the lift below 0.999 rules out a step, and the plain move is run
        // again from the start.
        if (liftMove.y < 0.999) {
            this.m_6034_(startX, startY, startZ);
            this.m_6478_(MoverType.SELF, requestedMove);
            return this.movementFrom(startX, startY, startZ);
        }

        this.m_6478_(MoverType.SELF, new Vec3(requestedMove.f_82479_, 0.0, requestedMove.f_82481_));
        // The drop is the requested vertical motion minus the lift. For example, -0.08 - 1.001 =
        // -1.081 lands on the step top or back on the original floor.
        this.m_6478_(MoverType.SELF, new Vec3(0.0, requestedMove.f_82480_ - liftMove.y, 0.0));
        MovementResult stepMove = this.movementFrom(startX, startY, startZ);
        if (this.isBetterLowStep(stepMove, normalMove, lowStepObstacle)) {
            return stepMove;
        }

        // The step lost, so the plain move is redone from the start, because the step attempt had
        // moved the car.
        this.m_6034_(startX, startY, startZ);
        this.m_6478_(MoverType.SELF, requestedMove);
        return this.movementFrom(startX, startY, startZ);
    }

    private boolean shouldRetryLowStep(Vec3 requestedMove, MovementResult normalMove, boolean grounded,
            boolean lowStepObstacle) {
        // Only grounded cars not already stopped by the hull block pass try a step.
        if (!grounded || this.debugHullHit) {
            return false;
        }

        double requestedHorizontal = requestedMove.m_165924_();
        if (requestedHorizontal <= 1.0E-6) {
            return false;
        }

        // A plain move that already rose more than 0.001 needs no step.
        if (normalMove.y > 1.0E-3) {
            return false;
        }

        // Retry when a low obstacle lies on the path, the f_19862_ flag is set, or under three
        // quarters of the distance was covered. For example, 0.6 of a requested 1.0 block retries.
        return lowStepObstacle || this.f_19862_ || normalMove.horizontalDistance() < requestedHorizontal * 0.75;
    }

    private boolean isBetterLowStep(MovementResult stepMove, MovementResult normalMove, boolean lowStepObstacle) {
        // A real step rises more than 0.001 and at most 1.001 blocks.
        if (stepMove.y <= 1.0E-3 || stepMove.y > 1.001) {
            return false;
        }

        // With a known low obstacle the step may tie the plain distance; otherwise it must beat it
        // by 1e-4.
        double horizontalAllowance = lowStepObstacle ? -1.0E-4 : 1.0E-4;
        if (stepMove.horizontalDistance() <= normalMove.horizontalDistance() + horizontalAllowance) {
            return false;
        }

        // The hull at the stepped position must not overlap any wall block.
        return this.blockHullCollisionManifold(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.m_146908_()) == null;
    }

    private boolean hasLowStepObstacleOnHullSweep(Vec3 requestedMove, double startX, double startY,
            double startZ) {
        double travel = requestedMove.m_165924_();
        if (travel <= 1.0E-6) {
            return false;
        }

        // Sweeps the hull at the start height along the horizontal move and reports whether any
        // low obstacle is met.
        double contactFraction = sweptCollisionContactFraction(travel, fraction -> this.lowStepObstacleAt(
                startX + requestedMove.f_82479_ * fraction,
                startY,
                startZ + requestedMove.f_82481_ * fraction,
                this.m_146908_()));
        return contactFraction < 1.0;
    }

    /**
     * Looks for block shapes that fit within one block above y, meaning ones the car could step
     * onto.
     */
    private boolean lowStepObstacleAt(double x, double y, double z, float yaw) {
        CarSegmentFrame frame = new CarSegmentFrame(x, z, yaw);
        CarSegmentBox[] carBoxes = carCollisionBoxes(frame);
        // Scan radius is the hull corner distance including the 0.16 skin, √(4.73² + 1.81²) ≈ 5.06
        // blocks.
        double collisionRadius = Math.hypot(
                4.57 + 0.16,
                1.65 + 0.16);
        double lowMinY = y + 1.0E-3;
        double lowMaxY = y + 1.0 + 1.0E-3;
        // The block range is padded by one block on each side, so shapes reaching over a block
        // edge are included.
        int minX = (int) Math.floor(x - collisionRadius) - 1;
        int maxX = (int) Math.ceil(x + collisionRadius) + 1;
        int minY = (int) Math.floor(lowMinY) - 1;
        int maxY = (int) Math.ceil(lowMaxY);
        int minZ = (int) Math.floor(z - collisionRadius) - 1;
        int maxZ = (int) Math.ceil(z + collisionRadius) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = this.m_9236_().m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }

                    VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
                    if (shape.m_83281_()) {
                        continue;
                    }

                    for (AABB localBox : shape.m_83299_()) {
                        double boxMinY = by + localBox.f_82289_;
                        double boxMaxY = by + localBox.f_82292_;
                        // Only boxes that overlap the band and whose top is at most y + 1.001
                        // count; anything taller is a wall, not a step.
                        if (boxMaxY <= lowMinY || boxMinY >= lowMaxY || boxMaxY > lowMaxY) {
                            continue;
                        }

                        double boxMinX = bx + localBox.f_82288_;
                        double boxMaxX = bx + localBox.f_82291_;
                        double boxMinZ = bz + localBox.f_82290_;
                        double boxMaxZ = bz + localBox.f_82293_;
                        // The block box is axis-aligned and tested against each hull box with the
                        // same separating-axis test used for cars.
                        CarSegmentBox blockBox = new CarSegmentBox(
                                (boxMinX + boxMaxX) * 0.5,
                                (boxMinZ + boxMaxZ) * 0.5,
                                1.0,
                                0.0,
                                0.0,
                                1.0,
                                (boxMaxX - boxMinX) * 0.5,
                                (boxMaxZ - boxMinZ) * 0.5);
                        for (CarSegmentBox carBox : carBoxes) {
                            if (segmentCollisionManifold(carBox, blockBox) != null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private MovementResult movementFrom(double startX, double startY, double startZ) {
        // Displacement from the given start to the current position.
        return new MovementResult(this.m_20185_() - startX, this.m_20186_() - startY, this.m_20189_() - startZ);
    }

    private static final class MovementResult {
        final double x;
        final double y;
        final double z;

        MovementResult(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        double horizontalDistance() {
            return Math.hypot(this.x, this.z);
        }
    }

    private void resetCarCollisionDebugForTick() {
        // If another car already recorded a hit on this car at this game time, the reset is
        // skipped so that record is kept.
        if (debugCarCollisionGameTime == this.m_9236_().m_46467_()) {
            return;
        }
        debugCarCollisionHit = false;
        debugCarCollisionOtherId = -1;
        debugCarCollisionClosingBt = 0.0;
        debugCarCollisionImpulseNs = 0.0;
        debugCarCollisionThisDeltaMs = 0.0;
        debugCarCollisionOtherDeltaMs = 0.0;
        debugCarCollisionFrontal = 0.0;
        debugCarCollisionYawScale = 1.0;
        debugCarCollisionSource = "none";
    }

    /**
     * Stores hit details for the MOVE line and starts a five-tick trace. The speed after the
     * impulse is read right away, after the caller applied the velocity change.
     */
    private void recordCarCollisionDebug(FormulaCarEntity other, double closingBt, double impulseNsX, double impulseNsZ,
            double thisDeltaX, double thisDeltaZ, double otherDeltaX, double otherDeltaZ, double frontal,
            double yawImpulseScale, String hitSource, double beforeSpeedMs) {
        debugCarCollisionHit = true;
        debugCarCollisionOtherId = other.m_19879_();
        debugCarCollisionClosingBt = closingBt;
        // Impulse vectors are reduced to magnitudes in N·s, and velocity changes to m/s by
        // multiplying blocks per tick by 20.
        debugCarCollisionImpulseNs = Math.hypot(impulseNsX, impulseNsZ);
        debugCarCollisionThisDeltaMs = Math.hypot(thisDeltaX, thisDeltaZ) * 20.0;
        debugCarCollisionOtherDeltaMs = Math.hypot(otherDeltaX, otherDeltaZ) * 20.0;
        debugCarCollisionFrontal = frontal;
        debugCarCollisionYawScale = yawImpulseScale;
        debugCarCollisionSource = hitSource;
        debugCarCollisionGameTime = this.m_9236_().m_46467_();
        debugCarCollisionTraceTicks = 5;
        debugCarCollisionTraceOtherId = other.m_19879_();
        debugCarCollisionTraceBeforeMs = beforeSpeedMs;
        debugCarCollisionTraceAfterMs = physicsHorizontalSpeedMs();
        debugCarCollisionTraceImpulseNs = debugCarCollisionImpulseNs;
        debugCarCollisionTraceThisDeltaMs = debugCarCollisionThisDeltaMs;
        debugCarCollisionTraceOtherDeltaMs = debugCarCollisionOtherDeltaMs;
        debugCarCollisionTraceSource = hitSource;
        logCarCollisionVelocityTrace("apply");
    }

    private void logCarCollisionVelocityTrace(String phase) {
        if (debugCarCollisionTraceTicks <= 0 || !telemetryLogEnabled()) {
            return;
        }
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula CARCOL TRACE] phase=%s tick=%d self=%d other=%d speed=%.2fm/s before=%.2fm/s afterApply=%.2fm/s source=%s impulse=%.0fNs dV=%.2f/%.2fm/s",
                phase,
                this.m_9236_().m_46467_(),
                this.m_19879_(),
                debugCarCollisionTraceOtherId,
                physicsHorizontalSpeedMs(),
                debugCarCollisionTraceBeforeMs,
                debugCarCollisionTraceAfterMs,
                debugCarCollisionTraceSource,
                debugCarCollisionTraceImpulseNs,
                debugCarCollisionTraceThisDeltaMs,
                debugCarCollisionTraceOtherDeltaMs));
        // Counting down on postMove only means a tick's prePhysics, apply and postMove lines all
        // count as one tick.
        if ("postMove".equals(phase)) {
            debugCarCollisionTraceTicks--;
        }
    }

    /**
     * If the config is not available and throws IllegalStateException, logging counts as off.
     */
    private static boolean telemetryLogEnabled() {
        try {
            return FormulaConfig.TELEMETRY_LOG.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Writes four lines: physics telemetry, a drive and drag summary, move and collision debug,
     * and tire state. Text is formatted with Locale.ROOT so decimals always use a dot.
     */
    private void logTelemetry(CarInput input) {
        CarPhysics.Telemetry t = telemetry;
        double dbgYawRad = Math.toRadians(this.m_146908_());
        double dbgFacingX = -Math.sin(dbgYawRad);
        double dbgFacingZ = Math.cos(dbgYawRad);
        // Forward speed in km/h, unsigned, from the physics velocity along the facing.
        double dbgForwardKmh = Math.abs(physicsVelocityX * dbgFacingX + physicsVelocityZ * dbgFacingZ) * 20.0 * 3.6;
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula TLM] v=%.1fkm/h | u=%.2f v_bok=%+.2f m/s | r=%+.1f°/s yaw=%.1f° | rul=%+.2f°(lok %.2f°, vvod %+.2f) | gaz=%+.2f gear=%d rpm=%.0f | zemlya=%s | mu=%.2f/%.2f/%.2f/%.2f dozhd=%s gryaz_vozduh=%s | prizhim=%.2fkN lob=%.2fkN | Fz(kg)=%.0f/%.0f/%.0f/%.0f | uvod°=%+.1f/%+.1f/%+.1f/%+.1f | krug%%=%.0f/%.0f/%.0f/%.0f | tyaga=%+.2fkN tormoz=%.2fkN utechkaTC=%.2fkN buks=%d/10 | zanos=%.2f%s aeroStall=%.0f%% | ERS=%.0f%% rezh=%d | kren=%+.2f° klevok=%+.2f°",
                physicsHorizontalSpeedMs() * 3.6, t.uMs, t.vMs, t.yawRateDegS, this.m_146908_(), t.steerDeg,
                t.steerLimitDeg, getSteer(), getThrottle(), getGear(), getEngineRpm(),
                (input.grounded() ? "da" : "NET(polyot)"),
                input.surfaceFL().grip(), input.surfaceFR().grip(), input.surfaceRL().grip(), input.surfaceRR().grip(),
                (this.f_19804_.m_135370_(DATA_WET) ? "da" : "net"), (input.dirtyAir() ? "da" : "net"),
                // Прижимная сила и лобовое сопротивление.
                t.downforceN / 1000.0, t.dragN / 1000.0,
                // Нагрузка на 4 колеса, кг веса.
                t.wheelLoadN[0] / 9.81, t.wheelLoadN[1] / 9.81, t.wheelLoadN[2] / 9.81, t.wheelLoadN[3] / 9.81,
                // Углы увода по колёсам.
                t.slipDeg[0], t.slipDeg[1], t.slipDeg[2], t.slipDeg[3],
                // Сколько круга съедено по каждому колесу.
                t.gripUse[0] * 100.0, t.gripUse[1] * 100.0, t.gripUse[2] * 100.0, t.gripUse[3] * 100.0,
                // Тяга/тормоз/утечка на буксующем.
                t.driveN / 1000.0, t.brakeN / 1000.0, t.leakN / 1000.0,
                t.spinSubsteps,
                // Занос, разворот и срыв аэродинамики.
                t.slipFactor, (t.spinOut ? "(RAZVOROT!)" : ""), t.aeroStallFrac * 100.0,
                getErsCharge(), getErsMode(),
                bodyRoll, bodyPitch));

        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula DBG] v=%.1f fwd=%.1f gear=%d cap=%.0f rpm=%.0f ersFrac=%.2f slipstream=%.2f grounded=%s mu=%.2f/%.2f/%.2f/%.2f roll=%.3f/%.3f/%.3f/%.3f dragP=%.3f/%.3f/%.3f/%.3f drive=%.2fkN drag=%.2fkN dirty=%s",
                physicsHorizontalSpeedMs() * 3.6, dbgForwardKmh, getGear(),
                input.maxForwardSpeed() * 3.6, getEngineRpm(),
                input.ersPowerFraction(), input.slipstreamFactor(),
                (input.grounded() ? "yes" : "NO"),
                input.surfaceFL().grip(), input.surfaceFR().grip(), input.surfaceRL().grip(), input.surfaceRR().grip(),
                input.surfaceFL().rollResist(), input.surfaceFR().rollResist(), input.surfaceRL().rollResist(), input.surfaceRR().rollResist(),
                input.surfaceFL().speedDrag(), input.surfaceFR().speedDrag(), input.surfaceRL().speedDrag(), input.surfaceRR().speedDrag(),
                t.driveN / 1000.0, t.dragN / 1000.0, (input.dirtyAir() ? "yes" : "no")));
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula MOVE] req=%.1f hull=%.1f move=%.1f loss=%.1f hullHit=%s free=%.2f impact=%.1fm/s block=%s carHit=%s source=%s other=%d closingBt=%.3f closing=%.1fm/s frontal=%.2f yawMul=%.2f impulse=%.0fNs dV=%.2f/%.2fm/s mcCol=%s/%s",
                debugRequestedKmh,
                debugHullKmh,
                debugMovedKmh,
                Math.max(0.0, debugRequestedKmh - debugMovedKmh),
                debugHullHit ? "yes" : "no",
                debugHullFreeFraction,
                debugHullImpactMs,
                debugHullBlock,
                debugCarCollisionHit ? "yes" : "no",
                debugCarCollisionSource,
                debugCarCollisionOtherId,
                debugCarCollisionClosingBt,
                debugCarCollisionClosingBt * 20.0,
                debugCarCollisionFrontal,
                debugCarCollisionYawScale,
                debugCarCollisionImpulseNs,
                debugCarCollisionThisDeltaMs,
                debugCarCollisionOtherDeltaMs,
                this.f_19862_ ? "H" : "-",
                this.f_19863_ ? "V" : "-"));

        // Rain here means the synced wet flag only, unlike computeTireGrip, which also checks the
        // level.
        boolean raining = this.f_19804_.m_135370_(DATA_WET);
        double wetness = getTrackWetness();
        TLM_LOG.info(String.format(Locale.ROOT,
                "[Formula TLM] kolesa[FL/FR/RL/RR]=%s/%s/%s/%s (%d/4) tireGrip=%.2f mokro=%.0f%% dozhd=%s iznos=%.0f%% [%.0f/%.0f/%.0f/%.0f] progrev=%.0f%%",
                wheelTag(0), wheelTag(1), wheelTag(2), wheelTag(3), installedWheelCount(), computeTireGrip(),
                wetness * 100.0, (raining ? "da" : "net"),
                getTireWear() * 100.0,
                getTireWear(0) * 100.0, getTireWear(1) * 100.0, getTireWear(2) * 100.0, getTireWear(3) * 100.0,
                getTireWarmth() * 100.0));
    }

    private String wheelTag(int slot) {
        TireCompound c = getWheelCompound(slot);
        // An empty slot shows as "-".
        return c == null ? "-" : c.key();
    }

    private void collideHullWithBlocks(boolean grounded) {
        // At most three passes, each handling one contact and stopping early once the motion is
        // clear.
        for (int i = 0; i < 3; i++) {
            if (!resolveHullBlockCollisionIteration(grounded)) {
                return;
            }
        }
    }

    /**
     * A block hit with normal, depth, contact point, and the block found.
     */
    private static final class BlockCollisionManifold {
        final double normalX;
        final double normalZ;
        final double penetration;
        final double contactX;
        final double contactZ;
        final BlockPos blockPos;
        final BlockState blockState;

        BlockCollisionManifold(double normalX, double normalZ, double penetration, double contactX, double contactZ, BlockPos blockPos, BlockState blockState) {
            this.normalX = normalX;
            this.normalZ = normalZ;
            this.penetration = penetration;
            this.contactX = contactX;
            this.contactZ = contactZ;
            this.blockPos = blockPos;
            this.blockState = blockState;
        }
    }

    /**
     * Normal from box A toward box B, overlap depth along it, and a contact point midway between
     * the closest points of the two boxes.
     */
    private static final class CarCollisionManifold {
        final double normalX;
        final double normalZ;
        final double penetration;
        final double contactX;
        final double contactZ;

        CarCollisionManifold(double normalX, double normalZ, double penetration, double contactX, double contactZ) {
            this.normalX = normalX;
            this.normalZ = normalZ;
            this.penetration = penetration;
            this.contactX = contactX;
            this.contactZ = contactZ;
        }
    }

    /**
     * Sweeps the hull along this tick's horizontal motion, finds the first wall contact, and
     * splits the motion into a free part and a part that slides along the wall. Returns true when
     * it changed the motion, so collideHullWithBlocks can run another pass.
     */
    private boolean resolveHullBlockCollisionIteration(boolean grounded) {
        Vec3 vel = this.m_20184_();
        // Under 1e-3 blocks per tick of horizontal motion, nothing is swept.
        if (vel.f_82479_ * vel.f_82479_ + vel.f_82481_ * vel.f_82481_ < 1.0E-6) {
            return false;
        }

        double travel = vel.m_165924_();
        double contactFraction = sweptCollisionContactFraction(travel, fraction -> blockHullCollisionManifold(
            this.m_20185_() + vel.f_82479_ * fraction,
            hullSweepY(vel, fraction, grounded),
            this.m_20189_() + vel.f_82481_ * fraction,
            this.m_146908_()) != null);

        if (contactFraction >= 1.0) {
            return false;
        }

        double skinFraction = sweepSkinFraction(travel);
        // The car moves freely up to a small skin gap before the contact. For example, contact at
        // 0.5 with skin 0.08 leaves 0.42 free.
        double freeFrac = Math.max(0.0, contactFraction - skinFraction);
        BlockCollisionManifold hit = blockHullCollisionManifold(
            this.m_20185_() + vel.f_82479_ * contactFraction,
            hullSweepY(vel, contactFraction, grounded),
            this.m_20189_() + vel.f_82481_ * contactFraction,
            this.m_146908_());
        // The exact contact fraction can fall just short of overlap, so a point 0.0001 further on
        // is probed.
        if (hit == null) {
            double probeFraction = Math.min(1.0, contactFraction + 0.0001);
            hit = blockHullCollisionManifold(
                this.m_20185_() + vel.f_82479_ * probeFraction,
                hullSweepY(vel, probeFraction, grounded),
                this.m_20189_() + vel.f_82481_ * probeFraction,
                this.m_146908_());
        }
        if (hit == null) {
            return false;
        }

        // The manifold normal points from the car box to the block box, so it is flipped to point
        // away from the wall. A negative dot product with the motion means moving into the wall;
        // anything else is left alone.
        Vec3 n = new Vec3(-hit.normalX, 0.0, -hit.normalZ);
        double vn = vel.m_82526_(n);
        if (vn >= 0.0) {
            return false;
        }

        double contact = 1.0 - freeFrac;
        // Example: 10 m/s straight into a wall (frontal 1) gives highSpeedImpact (10 - 4) / 12 =
        // 0.5, restitution 0.18 × 0.5 = 0.09, and a tangent loss of 0.54.
        double impactMs = (-vn) * 20.0;
        double horizontalSpeed = Math.max(1.0E-6, vel.m_165924_());
        double frontal = clamp01((-vn) / horizontalSpeed);
        double highSpeedImpact = clamp01((impactMs - 4.0) / 12.0);
        double restitution = 0.18 * highSpeedImpact * Math.sqrt(frontal);
        // Head-on hits shed up to 54 percent of the sliding speed, while glancing scrapes lose
        // about 2 percent.
        double tangentLoss = Math.min(0.65, 0.02 + 0.52 * frontal * frontal);
        Vec3 tangent = vel.m_82546_(n.m_82490_(vn));
        Vec3 rebound = n.m_82490_(-vn * restitution);
        double slideX = tangent.f_82479_ * (1.0 - tangentLoss) + rebound.f_82479_;
        double slideZ = tangent.f_82481_ * (1.0 - tangentLoss) + rebound.f_82481_;
        // The wall impulse, used only for the yaw kick, uses the car's own mass.
        double wallMassKg = collisionMassKg();
        double wallImpulseNsX = (slideX - vel.f_82479_) * contact * wallMassKg * 20.0;
        double wallImpulseNsZ = (slideZ - vel.f_82481_) * contact * wallMassKg * 20.0;

        // The final motion blends free travel and wall response by fraction; vertical motion is
        // unchanged.
        this.m_20334_(
            vel.f_82479_ * freeFrac + slideX * contact,
            vel.f_82480_,
            vel.f_82481_ * freeFrac + slideZ * contact);
        this.debugHullHit = true;
        this.debugHullFreeFraction = freeFrac;
        this.debugHullImpactMs = impactMs;
        if (hit.blockState != null) {
            // The block's registry name is kept for the debug line, or its position when no state
            // is known.
            this.debugHullBlock = BuiltInRegistries.f_256975_.m_7981_(hit.blockState.m_60734_()).toString();
        } else if (hit.blockPos != null) {
            this.debugHullBlock = hit.blockPos.m_123344_();
        }

        // A hit off the car's centre adds yaw rate through the lever arm.
        applyCollisionYawKick(this, hit.contactX, hit.contactZ, wallImpulseNsX, wallImpulseNsZ);
        return true;
    }

    private double hullSweepY(Vec3 velocity, double fraction, boolean grounded) {
        // Grounded cars ignore downward motion in the sweep, so their constant downward push does
        // not lower the wall band.
        double verticalSweep = grounded ? Math.max(0.0, velocity.f_82480_) : velocity.f_82480_;
        return m_20186_() + verticalSweep * fraction;
    }

    private boolean shouldPreserveSpeedAfterStep(Vec3 requestedMove, double movedX, double movedY, double movedZ) {
        // Speed is not kept after a step if a wall already slowed the car.
        if (this.debugHullHit) {
            return false;
        }
        if (movedY <= 1.0E-3 || movedY > 1.001) {
            return false;
        }

        double requestedHorizontal = requestedMove.m_165924_();
        double movedHorizontal = Math.hypot(movedX, movedZ);
        // Kept only when the step cost distance; a move that covered the full request needs no
        // correction.
        if (requestedHorizontal <= movedHorizontal + 1.0E-4) {
            return false;
        }

        return blockHullCollisionManifold(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_()) == null;
    }

    /**
     * Car-to-car contact. The server handles each pair once, from the car with the lower entity
     * id, and changes both cars. The controlling client predicts only its own car. Each of three
     * passes pushes overlapping cars apart; the velocity impulse is applied only in the first pass
     * and once per other car.
     */
    private void collideWithOtherCars() {
        boolean clientPrediction = this.m_9236_().f_46443_;
        if (clientPrediction && !this.m_6109_()) {
            return;
        }

        Set<Integer> velocityResolvedCars = new HashSet<>();
        for (int solverIteration = 0; solverIteration < 3; solverIteration++) {
            // Search reach grows with the larger of the entity motion and the physics velocity.
            double sweepReach = Math.max(this.m_20184_().m_165924_(), Math.hypot(this.physicsVelocityX, this.physicsVelocityZ));
            AABB search = this.m_20191_().m_82377_(12.0 + sweepReach, 2.0, 12.0 + sweepReach);
            for (FormulaCarEntity other : this.m_9236_().m_6443_(FormulaCarEntity.class, search, car -> car != this && !car.m_213877_())) {
                // Cars more than 2.5 blocks apart in height are on different levels and never
                // interact.
                if (Math.abs(other.m_20186_() - this.m_20186_()) > 2.5) {
                    continue;
                }
                // On the server the higher id skips the pair; the lower id's tick changes both
                // cars.
                if (!clientPrediction && this.m_19879_() > other.m_19879_()) {
                    continue;
                }

                CarCollisionManifold current = carHullCollisionManifold(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), other, other.m_20185_(), other.m_20189_(), other.m_146908_());
                // collisionVelocity takes whichever of motion and physics velocity is faster, so
                // the impact is not underestimated.
                Vec3 thisVel = collisionVelocity(this);
                Vec3 otherVel = collisionVelocity(other);
                // Impact velocities are captured before separation or movement limits, so the
                // closing speed reflects the approach.
                Vec3 impactThisVel = thisVel;
                Vec3 impactOtherVel = otherVel;
                if (current != null) {
                    if (clientPrediction) {
                        separateThisFromCollision(this, current, thisVel);
                    } else {
                        separateOverlappingCars(this, other, current, thisVel, otherVel);
                    }
                    // The overlap is measured again after separation, and can be null if the cars
                    // were pushed fully apart.
                    current = carHullCollisionManifold(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), other, other.m_20185_(), other.m_20189_(), other.m_146908_());
                }

                // Tests where both cars would be after one more tick of their current velocities.
                CarCollisionManifold predicted = carHullCollisionManifold(
                    this, this.m_20185_() + thisVel.f_82479_, this.m_20189_() + thisVel.f_82481_, this.m_146908_(),
                    other, other.m_20185_() + otherVel.f_82479_, other.m_20189_() + otherVel.f_82481_, other.m_146908_());
                CarCollisionManifold hit = current;
                String hitSource = "overlap";
                // A predicted hit shortens this car's motion to the last contact-free fraction, so
                // it stops just short of the other car.
                if (hit == null && predicted != null) {
                    double safeFraction = carCollisionSafeMoveFraction(this, this.m_20185_(), this.m_20189_(), this.m_146908_(), thisVel, other, other.m_20185_(), other.m_20189_(), other.m_146908_(), otherVel);
                    if (safeFraction < 1.0) {
                        limitCarMovementToFraction(this, safeFraction);
                        thisVel = this.m_20184_();
                    }
                    hit = predicted;
                    hitSource = "predicted";
                }
                // Impulses are skipped after the first pass and for cars already handled; later
                // passes only correct positions.
                if (hit == null || solverIteration > 0 || !velocityResolvedCars.add(other.m_19879_())) {
                    continue;
                }

                double relVx = impactThisVel.f_82479_ - impactOtherVel.f_82479_;
                double relVz = impactThisVel.f_82481_ - impactOtherVel.f_82481_;
                double closingBt = relVx * hit.normalX + relVz * hit.normalZ;
                // Closing speed must be at least 0.0225 blocks per tick (0.45 m/s); slower touches
                // only separate.
                if (closingBt < 0.0225) {
                    continue;
                }

                double relSpeedBt = Math.hypot(relVx, relVz);
                double frontal = relSpeedBt > 1.0E-6 ? clamp01(closingBt / relSpeedBt) : 1.0;
                // Smoothstep of frontality, so the impulse scale moves smoothly from 0.35 for
                // glancing to 1 for head-on.
                double frontalSmooth = frontal * frontal * (3.0 - 2.0 * frontal);
                double linearImpulseScale = 0.35 + 0.65 * frontalSmooth;
                double glancing = 1.0 - frontal;
                double yawSpeedFactor = clamp01((relSpeedBt * 20.0 - 4.0) / 12.0);
                // Glancing, fast hits spin the cars harder, up to 2.4 times, with the speed factor
                // rising from 4 to 16 m/s.
                double yawImpulseScale = 1.0 + 1.4 * glancing * yawSpeedFactor;

                double thisMassKg = collisionMassKg();
                double otherMassKg = other.collisionMassKg();
                // Impulse for two masses. Example: 798 kg each, closing 0.5 blocks per tick (10
                // m/s) head-on, restitution 0.28 gives 1.28 × 0.5 / (2 / 798) ≈ 255 kg·blocks per
                // tick, so each car changes by 0.32 blocks per tick, 6.4 m/s.
                double impulse = (1.0 + carCollisionRestitution(closingBt)) * closingBt * linearImpulseScale / (1.0 / thisMassKg + 1.0 / otherMassKg);
                double thisDeltaX = -hit.normalX * impulse / thisMassKg;
                double thisDeltaZ = -hit.normalZ * impulse / thisMassKg;
                double otherDeltaX = hit.normalX * impulse / otherMassKg;
                double otherDeltaZ = hit.normalZ * impulse / otherMassKg;
                // Times 20 gives N·s for the yaw kick and debug; velocity changes stay in blocks
                // per tick.
                double impulseNsX = hit.normalX * impulse * 20.0;
                double impulseNsZ = hit.normalZ * impulse * 20.0;
                double yawImpulseNsX = impulseNsX * yawImpulseScale;
                double yawImpulseNsZ = impulseNsZ * yawImpulseScale;

                double thisSpeedBeforeMs = physicsHorizontalSpeedMs();
                double otherSpeedBeforeMs = other.physicsHorizontalSpeedMs();
                // This car is pushed against the normal, away from the other car.
                applyCollisionVelocityDelta(this, thisDeltaX, thisDeltaZ);
                this.recordCarCollisionDebug(other, closingBt, impulseNsX, impulseNsZ, thisDeltaX, thisDeltaZ, otherDeltaX, otherDeltaZ, frontal, yawImpulseScale, hitSource, thisSpeedBeforeMs);
                applyCollisionYawKick(this, hit.contactX, hit.contactZ, -yawImpulseNsX, -yawImpulseNsZ);

                // Only the server changes the other car, including a direct displacement and an
                // opposite yaw kick.
                if (!clientPrediction) {
                    applyCollisionVelocityDelta(other, otherDeltaX, otherDeltaZ);
                    other.recordCarCollisionDebug(this, closingBt, impulseNsX, impulseNsZ, otherDeltaX, otherDeltaZ, thisDeltaX, thisDeltaZ, frontal, yawImpulseScale, hitSource, otherSpeedBeforeMs);
                    moveCarByCollisionTransfer(other, otherDeltaX, otherDeltaZ);
                    applyCollisionYawKick(other, hit.contactX, hit.contactZ, yawImpulseNsX, yawImpulseNsZ);
                }
            }
        }
    }

    /**
     * Configured mass, or 798 kg if the config cannot be read.
     */
    private double collisionMassKg() {
        try {
            return FormulaConfig.CAR_COLLISION_MASS_KG.get();
        } catch (IllegalStateException ignored) {
            return 798.0;
        }
    }

    /**
     * Moment of inertia of a flat rectangle, 9.14 by 3.3. At 798 kg this is about 6280 kg·m².
     */
    private double collisionYawMomentOfInertiaKgM2() {
        double length = 9.14;
        double width = 3.3;
        return collisionMassKg() * (length * length + width * width) / 12.0;
    }

    /**
     * Bounciness grows from 0.06 at 2 m/s or less to 0.28 at 10 m/s or more along a smoothstep.
     * For example, 6 m/s gives 0.17.
     */
    private static double carCollisionRestitution(double closingBt) {
        double closingMs = Math.max(0.0, closingBt) * 20.0;
        double t = clamp01((closingMs - 2.0) / 8.0);
        double smooth = t * t * (3.0 - 2.0 * t);
        return 0.06 + (0.28 - 0.06) * smooth;
    }

    private static Vec3 collisionVelocity(FormulaCarEntity car) {
        Vec3 delta = car.m_20184_();
        double deltaSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        double physicsSq = car.physicsVelocityX * car.physicsVelocityX + car.physicsVelocityZ * car.physicsVelocityZ;
        // Whichever horizontal velocity is larger wins; a tie goes to the entity motion.
        if (deltaSq >= physicsSq) {
            return delta;
        }
        return new Vec3(car.physicsVelocityX, car.physicsVelocityY, car.physicsVelocityZ);
    }

    /**
     * Tests the three hull boxes against block shapes overlapping the band 1.001 to 1.55 blocks
     * above y. Floors and one-block steps topping at y + 1 or lower never hit. Among all hits, the
     * one with the smallest penetration is kept, or null when none overlaps.
     */
    private BlockCollisionManifold blockHullCollisionManifold(double x, double y, double z, float yaw) {
        CarSegmentFrame frame = new CarSegmentFrame(x, z, yaw);
        CarSegmentBox[] carBoxes = carCollisionBoxes(frame);
        double collisionRadius = Math.hypot(
            4.57 + 0.16,
            1.65 + 0.16);
        double bandMinY = y + 1.001;
        double bandMaxY = y + 1.55;
        int minX = (int)Math.floor(x - collisionRadius) - 1;
        int maxX = (int)Math.ceil(x + collisionRadius) + 1;
        int minY = (int)Math.floor(bandMinY) - 1;
        int maxY = (int)Math.ceil(bandMaxY);
        int minZ = (int)Math.floor(z - collisionRadius) - 1;
        int maxZ = (int)Math.ceil(z + collisionRadius) + 1;
        BlockCollisionManifold best = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = this.m_9236_().m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(this.m_9236_(), pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    for (AABB localBox : shape.m_83299_()) {
                        double boxMinY = by + localBox.f_82289_;
                        double boxMaxY = by + localBox.f_82292_;
                        if (boxMaxY <= bandMinY || boxMinY >= bandMaxY) {
                            continue;
                        }
                        double boxMinX = bx + localBox.f_82288_;
                        double boxMaxX = bx + localBox.f_82291_;
                        double boxMinZ = bz + localBox.f_82290_;
                        double boxMaxZ = bz + localBox.f_82293_;
                        CarSegmentBox blockBox = new CarSegmentBox(
                            (boxMinX + boxMaxX) * 0.5,
                            (boxMinZ + boxMaxZ) * 0.5,
                            1.0, 0.0,
                            0.0, 1.0,
                            (boxMaxX - boxMinX) * 0.5,
                            (boxMaxZ - boxMinZ) * 0.5);
                        for (CarSegmentBox carBox : carBoxes) {
                            CarCollisionManifold hit = segmentCollisionManifold(carBox, blockBox);
                            if (hit != null && (best == null || hit.penetration < best.penetration)) {
                                // pos is mutable and reused, so the hit stores a separate position
                                // object.
                                best = new BlockCollisionManifold(hit.normalX, hit.normalZ, hit.penetration, hit.contactX, hit.contactZ, pos.m_7949_(), state);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Sweeps the relative motion of the two cars and returns how far car a can move before
     * touching, minus a small skin gap. 1 means no contact along the way.
     */
    private static double carCollisionSafeMoveFraction(FormulaCarEntity a, double ax, double az, float ayaw, Vec3 aVel, FormulaCarEntity b, double bx, double bz, float byaw, Vec3 bVel) {
        double relativeMove = Math.hypot(aVel.f_82479_ - bVel.f_82479_, aVel.f_82481_ - bVel.f_82481_);
        double contactFraction = sweptCollisionContactFraction(relativeMove, fraction -> carHullCollisionManifold(
            a, ax + aVel.f_82479_ * fraction, az + aVel.f_82481_ * fraction, ayaw,
            b, bx + bVel.f_82479_ * fraction, bz + bVel.f_82481_ * fraction, byaw) != null);
        if (contactFraction >= 1.0) {
            return 1.0;
        }
        return Math.max(0.0, contactFraction - sweepSkinFraction(relativeMove));
    }

    /**
     * Coarse steps of about 0.35 blocks, between 1 and 64, followed by nine halvings at the first
     * step that hits. For example, a 1-block move uses 3 steps; a hit first seen at 2/3 is
     * narrowed between 1/3 and 2/3 to within 1/1536. Overlap at the start returns 0, and no hit
     * returns 1.
     */
    private static double sweptCollisionContactFraction(double moveDistance, DoublePredicate probe) {
        if (probe.test(0.0)) {
            return 0.0;
        }
        int substeps = Math.max(1, Math.min(64, (int)Math.ceil(moveDistance / 0.35)));
        double low = 0.0;
        for (int step = 1; step <= substeps; step++) {
            double high = (double) step / substeps;
            if (!probe.test(high)) {
                low = high;
                continue;
            }
            for (int i = 0; i < 9; i++) {
                double mid = (low + high) * 0.5;
                if (probe.test(mid)) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            return high;
        }
        return 1.0;
    }

    private static double sweepSkinFraction(double moveDistance) {
        // Backs off 0.08 blocks as a fraction of the move, capped at a quarter. For example, 1
        // block gives 0.08, and 0.2 blocks gives 0.25.
        return moveDistance > 1.0E-6 ? Math.min(0.25, 0.08 / moveDistance) : 0.0;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void limitCarMovementToFraction(FormulaCarEntity car, double fraction) {
        Vec3 delta = car.m_20184_();
        // Scales only horizontal motion; vertical motion is kept.
        car.m_20334_(delta.f_82479_ * fraction, delta.f_82480_, delta.f_82481_ * fraction);
    }

    /**
     * Client-side separation of the predicted car only. Overlap up to 0.025 is tolerated, the rest
     * is corrected with 5 percent extra and capped at 1.8 blocks. For example, penetration 0.225
     * moves 0.21 blocks, in full if the car is moving into the other and half otherwise.
     */
    private static void separateThisFromCollision(FormulaCarEntity car, CarCollisionManifold hit, Vec3 velocity) {
        double correction = Math.max(0.0, hit.penetration - 0.025) * 1.05;
        correction = Math.min(1.8, correction);
        if (correction <= 1.0E-6) {
            return;
        }

        double into = velocity.f_82479_ * hit.normalX + velocity.f_82481_ * hit.normalZ;
        double share = into > 1.0E-6 ? 1.0 : 0.5;
        car.m_6034_(
            car.m_20185_() - hit.normalX * correction * share,
            car.m_20186_(),
            car.m_20189_() - hit.normalZ * correction * share);
        car.updateHullParts();
    }

    /**
     * Splits the correction by how fast each car moves into the other. For example, car a closing
     * at 0.3 and car b at 0.1 moves a by 75 percent and b by 25 percent; if neither is moving in,
     * each takes half.
     */
    private static void separateOverlappingCars(FormulaCarEntity a, FormulaCarEntity b, CarCollisionManifold hit, Vec3 aVel, Vec3 bVel) {
        double correction = Math.max(0.0, hit.penetration - 0.025) * 1.05;
        correction = Math.min(1.8, correction);
        if (correction <= 1.0E-6) {
            return;
        }

        double aInto = Math.max(0.0, aVel.f_82479_ * hit.normalX + aVel.f_82481_ * hit.normalZ);
        double bInto = Math.max(0.0, -(bVel.f_82479_ * hit.normalX + bVel.f_82481_ * hit.normalZ));
        double totalInto = aInto + bInto;
        double aShare = totalInto > 1.0E-6 ? aInto / totalInto : 0.5;
        double bShare = totalInto > 1.0E-6 ? bInto / totalInto : 0.5;

        a.m_6034_(a.m_20185_() - hit.normalX * correction * aShare, a.m_20186_(), a.m_20189_() - hit.normalZ * correction * aShare);
        b.m_6034_(b.m_20185_() + hit.normalX * correction * bShare, b.m_20186_(), b.m_20189_() + hit.normalZ * correction * bShare);
        a.updateHullParts();
        b.updateHullParts();
    }

    /**
     * Changes both the physics velocity and the entity motion, so either path sees the impulse,
     * and sets the f_19812_ flag.
     */
    private static void applyCollisionVelocityDelta(FormulaCarEntity car, double deltaX, double deltaZ) {
        car.physicsVelocityX += deltaX;
        car.physicsVelocityZ += deltaZ;
        Vec3 delta = car.m_20184_();
        car.m_20334_(delta.f_82479_ + deltaX, delta.f_82480_, delta.f_82481_ + deltaZ);
        car.f_19812_ = true;
    }

    private static void moveCarByCollisionTransfer(FormulaCarEntity car, double deltaX, double deltaZ) {
        // The struck car is also moved right away by 45 percent of its velocity change, capped at
        // 0.65 blocks. For example, a change of 2 blocks per tick moves it 0.65 blocks.
        double moveX = deltaX * 0.45;
        double moveZ = deltaZ * 0.45;
        double moveLen = Math.hypot(moveX, moveZ);
        if (moveLen <= 1.0E-6) {
            return;
        }
        if (moveLen > 0.65) {
            double scale = 0.65 / moveLen;
            moveX *= scale;
            moveZ *= scale;
        }
        car.m_6478_(MoverType.SELF, new Vec3(moveX, 0.0, moveZ));
        car.updateHullParts();
    }

    /**
     * Each latch stays set while any sampled point touches its marker block and is cleared by
     * detectLapTimerBlocksUnderCar on a tick with no contact, so one visit fires once.
     */
    private boolean lapTimerTouchingDetector = false;
    private boolean pitStopTouchingDetector  = false;
    private boolean pitStopLineTouchingDetector = false;
    private boolean pitStopExitTouchingDetector = false;
    /**
     * Long.MIN_VALUE / 2 stands for "never", which keeps the subtractions from overflowing.
     */
    private long pitStopLastContactGameTime = Long.MIN_VALUE / 2;
    private long pitStopServiceLockUntilGameTime = Long.MIN_VALUE / 2;
    private long pitStopLastMenuGameTime = Long.MIN_VALUE / 2;

    // ── Client-side entity interpolation ─────────────────────────────────────
    // Vanilla-style 2-step lerp: each server update blends position/yaw for exactly 2 ticks
    // in tickRemoteView().
    private double lerpTargetX, lerpTargetY, lerpTargetZ;
    /**
     * Yaw target in degrees, approached along the shortest turn.
     */
    private double lerpTargetYRot;

    // Cap on the yaw rate that collision kicks may produce.
    private static final double CAR_COLLISION_MAX_YAW_RATE_DEG_S = Math.toDegrees(3.5);

    // Hull sections {centreForward, halfLength, halfWidth} in blocks, before the 0.16 skin: three
    // equal boxes spanning ±4.57 forward and ±1.65 sideways.
    private static final double[][] CAR_COLLISION_HULL_SECTIONS = {
            {3.04, 1.53, 1.65},
            {0.0, 1.53, 1.65},
            {-3.04, 1.53, 1.65}
    };

    /**
     * Which of the four marker kinds a sample point touched.
     */
    private record TrackMarkerTouch(boolean lapTimer, boolean pitStop, boolean pitStopLine, boolean pitStopExit) {}

    /**
     * Angular impulse is the 2D cross product of the lever from the car centre to the contact with
     * the impulse. For example, 5000 N·s sideways at a 2 m lever gives 10000 / 6280 ≈ 1.59 rad/s,
     * about 91 degrees per second, added to the yaw rate and clamped to ±200.5 degrees per second.
     */
    private static void applyCollisionYawKick(FormulaCarEntity car, double contactX, double contactZ,
                                              double impulseNsX, double impulseNsZ) {
        double leverX = contactX - car.m_20185_();
        double leverZ = contactZ - car.m_20189_();
        double angularImpulse = leverX * impulseNsZ - leverZ * impulseNsX;
        double inertia = car.collisionYawMomentOfInertiaKgM2();
        if (inertia <= 1e-6) {
            return;
        }
        double deltaYawRateDegS = Math.toDegrees(angularImpulse / inertia);
        car.yawRate = (float) clamp(car.yawRate + deltaYawRateDegS,
                -CAR_COLLISION_MAX_YAW_RATE_DEG_S, CAR_COLLISION_MAX_YAW_RATE_DEG_S);
    }

    /**
     * Rejects pairs whose centres are more than 12.76 blocks apart, then tests all nine pairs of
     * hull boxes and keeps the hit with the smallest penetration.
     */
    private static CarCollisionManifold carHullCollisionManifold(
            FormulaCarEntity carA, double ax, double az, float ayaw,
            FormulaCarEntity carB, double bx, double bz, float byaw) {
        double dx = bx - ax;
        double dz = bz - az;
        // Broad-phase reject: the cars are too far apart for any hull sections to touch.
        if (Math.hypot(dx, dz) > 12.76) {
            return null;
        }

        CarSegmentFrame aFrame = new CarSegmentFrame(ax, az, ayaw);
        CarSegmentFrame bFrame = new CarSegmentFrame(bx, bz, byaw);
        CarCollisionManifold best = null;

        for (CarSegmentBox aBox : carCollisionBoxes(aFrame)) {
            for (CarSegmentBox bBox : carCollisionBoxes(bFrame)) {
                CarCollisionManifold hit = segmentCollisionManifold(aBox, bBox);
                if (hit != null && (best == null || hit.penetration < best.penetration)) {
                    best = hit;
                }
            }
        }
        return best;
    }

    /**
     * Places each section's centre along the facing and adds the 0.16 skin to both half-sizes, for
     * example 1.53 becomes 1.69.
     */
    private static CarSegmentBox[] carCollisionBoxes(CarSegmentFrame frame) {
        CarSegmentBox[] boxes = new CarSegmentBox[CAR_COLLISION_HULL_SECTIONS.length];
        for (int i = 0; i < CAR_COLLISION_HULL_SECTIONS.length; i++) {
            double[] section = CAR_COLLISION_HULL_SECTIONS[i];
            double centerForward = section[0];
            boxes[i] = new CarSegmentBox(
                    frame.x + centerForward * frame.fX,
                    frame.z + centerForward * frame.fZ,
                    frame.fX,
                    frame.fZ,
                    frame.rX,
                    frame.rZ,
                    section[1] + 0.16,
                    section[2] + 0.16);
        }
        return boxes;
    }

    // Separating-axis test between two oriented boxes; the normal is the axis of least overlap,
    // pointing from boxA towards boxB.
    private static CarCollisionManifold segmentCollisionManifold(CarSegmentBox boxA, CarSegmentBox boxB) {
        // Only the two axes of each box are tested, which is enough for two rectangles in the
        // plane.
        double[][] axes = {
                {boxA.fX, boxA.fZ}, {boxA.rX, boxA.rZ},
                {boxB.fX, boxB.fZ}, {boxB.rX, boxB.rZ}
        };

        double dx = boxB.x - boxA.x;
        double dz = boxB.z - boxA.z;
        double bestOverlap = Double.MAX_VALUE;
        double bestX = 0.0;
        double bestZ = 0.0;

        for (double[] axis : axes) {
            double axisX = axis[0];
            double axisZ = axis[1];
            double overlap = segmentProjectionOverlap(boxA, boxB, axisX, axisZ);
            // Any axis without overlap proves the boxes are apart, so the test ends early.
            if (overlap <= 0.0) {
                return null;
            }
            if (overlap < bestOverlap) {
                bestOverlap = overlap;
                // The least-overlap axis is signed toward box B's centre.
                double sign = (dx * axisX + dz * axisZ) >= 0.0 ? 1.0 : -1.0;
                bestX = axisX * sign;
                bestZ = axisZ * sign;
            }
        }

        // The sign is checked once more against the centre offset, unless the centres coincide.
        if (dx * dx + dz * dz > 1.0e-6 && bestX * dx + bestZ * dz < 0.0) {
            bestX = -bestX;
            bestZ = -bestZ;
        }

        // The contact is the midpoint between each box's point nearest the other box's centre.
        double contactAx = closestPointX(boxA, boxB.x, boxB.z);
        double contactAz = closestPointZ(boxA, boxB.x, boxB.z);
        double contactBx = closestPointX(boxB, boxA.x, boxA.z);
        double contactBz = closestPointZ(boxB, boxA.x, boxA.z);
        return new CarCollisionManifold(bestX, bestZ, bestOverlap, (contactAx + contactBx) * 0.5, (contactAz + contactBz) * 0.5);
    }

    private static double segmentProjectionOverlap(CarSegmentBox boxA, CarSegmentBox boxB, double axisX, double axisZ) {
        double aCenter = boxA.x * axisX + boxA.z * axisZ;
        double bCenter = boxB.x * axisX + boxB.z * axisZ;
        double aRadius = segmentProjectionRadius(boxA, axisX, axisZ);
        double bRadius = segmentProjectionRadius(boxB, axisX, axisZ);
        // Overlap is the sum of the two projected radii minus the distance between centres along
        // the axis; zero or less means separated.
        return aRadius + bRadius - Math.abs(bCenter - aCenter);
    }

    private static double segmentProjectionRadius(CarSegmentBox box, double axisX, double axisZ) {
        // Projected half-extent of an oriented box onto a unit axis.
        return Math.abs(box.halfLength * (box.fX * axisX + box.fZ * axisZ))
                + Math.abs(box.halfWidth * (box.rX * axisX + box.rZ * axisZ));
    }

    private static double closestPointX(CarSegmentBox box, double x, double z) {
        double dx = x - box.x;
        double dz = z - box.z;
        // The offset is clamped into the box's local extents and turned back into world X.
        // closestPointZ does the same for Z.
        double localF = Math.max(-box.halfLength, Math.min(box.halfLength, dx * box.fX + dz * box.fZ));
        double localR = Math.max(-box.halfWidth, Math.min(box.halfWidth, dx * box.rX + dz * box.rZ));
        return box.x + box.fX * localF + box.rX * localR;
    }

    private static double closestPointZ(CarSegmentBox box, double x, double z) {
        double dx = x - box.x;
        double dz = z - box.z;
        double localF = Math.max(-box.halfLength, Math.min(box.halfLength, dx * box.fX + dz * box.fZ));
        double localR = Math.max(-box.halfWidth, Math.min(box.halfWidth, dx * box.rX + dz * box.rZ));
        return box.z + box.fZ * localF + box.rZ * localR;
    }

    /**
     * Server only, and only at 6 m/s or more. Living entities inside the body footprint plus about
     * 0.4 blocks, within 2 blocks of height, are hurt and thrown, while the car's own passengers
     * are skipped.
     */
    private void ramEntities() {
        if (m_9236_().f_46443_) return;
        double speedMs = physicsHorizontalSpeedMs();
        if (speedMs < 6.0) return;

        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ =  Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        Vec3 vel = this.m_20184_();

        for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class,
                m_20191_().m_82377_(5.0, 1.0, 5.0),
                e -> !m_20363_(e) && e.m_20202_() != this)) {
            double dx = target.m_20185_() - m_20185_();
            double dz = target.m_20189_() - m_20189_();
            double fwd = dx * fX + dz * fZ;
            double lat = dx * rX + dz * rZ;
            if (fwd < -4.970000000000001 || fwd > 4.970000000000001) continue;
            if (Math.abs(lat) > 2.05)      continue;
            if (Math.abs(target.m_20186_() - m_20186_()) > 2.0) continue;
            // Damage is half the speed in m/s, for example 10 at 20 m/s.
            target.m_6469_(m_269291_().m_269264_(), (float)(speedMs * 0.5));
            // Knockback carries 80 percent of the car's horizontal motion, with a lift of 0.12
            // plus 0.012 per m/s.
            target.m_5997_(vel.f_82479_ * 0.8, 0.12 + speedMs * 0.012, vel.f_82481_ * 0.8);
        }
    }

    // ── Tire smoke ────────────────────────────────────────────────────────────
    /**
     * Spawns smoke particles at the wheels while the tires slip with ground contact and the car
     * is moving. The rear wheels smoke first; the front pair joins in at higher slip.
     */
    private void spawnTireSmoke() {
        // Smoke needs slip of at least 0.30, ground contact and at least 3 m/s of actual motion.
        if (slipFactor < 0.30f) return;
        if (!hasWheelGroundContact()) return;
        Vec3 vel   = this.m_20184_();
        if (vel.m_165924_() * 20.0 < 3.0) return;   // car must actually be moving

        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ =  Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);

        // Strength maps slip 0.30..1.0 onto 0..1. For example, slip 0.65 gives 0.5, the point
        // where the front wheels start smoking too.
        float strength = (slipFactor - 0.30f) / 0.70f;
        // Rear wheels first, then the front pair.
        double[][] wheels = {{-1.56, -0.81}, {-1.56, 0.81}, {1.84, -0.81}, {1.84, 0.81}};
        for (int wi = 0; wi < wheels.length; wi++) {
            if (wi >= 2 && strength < 0.50f) continue;
            double[] wp = wheels[wi];
            double wx = this.m_20185_() + wp[0] * fX + wp[1] * rX;
            double wz = this.m_20189_() + wp[0] * fZ + wp[1] * rZ;
            // One to three puffs per wheel from strength, plus a random extra.
            int count = 1 + (int)(strength * 2.0f) + f_19796_.m_188503_(2);

            for (int i = 0; i < count; i++) {
                m_9236_().m_7106_(ParticleTypes.f_123755_,
                    wx + (f_19796_.m_188500_() - 0.5) * 0.5,
                    this.m_20186_() + 0.15 + f_19796_.m_188500_() * 0.15,
                    wz + (f_19796_.m_188500_() - 0.5) * 0.5,
                    vel.f_82479_ * 0.4 + (f_19796_.m_188500_() - 0.5) * 0.08,
                    0.02 + f_19796_.m_188500_() * 0.05,
                    vel.f_82481_ * 0.4 + (f_19796_.m_188500_() - 0.5) * 0.08);
            }
            // Above strength 0.6, each wheel has a 25 percent chance per tick of one extra
            // particle.
            if (strength > 0.60f && f_19796_.m_188501_() < 0.25f)
                m_9236_().m_7106_(ParticleTypes.f_123777_,
                    wx, this.m_20186_() + 0.20, wz,
                    vel.f_82479_ * 0.25, 0.07, vel.f_82481_ * 0.25);
        }
    }
    private void advanceWheelRotation(double forwardDist) {
        // Degrees of rotation per block travelled, negative for forward motion. For example, 0.5
        // blocks forward turns the front wheels about -79.6 degrees. The rears turn faster with
        // spin: spin 0.4 doubles it.
        wheelRotation     -= (float) (forwardDist * 159.155);
        rearWheelRotation -= (float) (forwardDist * 159.155 * (1.0 + 2.5 * wheelSpin));
        // Past 36000 degrees, whole turns are removed from both the current and previous value, so
        // render interpolation does not jump.
        if (Math.abs(wheelRotation) > 36_000.0f) {
            float w = (float)(Math.floor(wheelRotation / 360.0) * 360.0);
            wheelRotation -= w; wheelRotationO -= w;
        }
        if (Math.abs(rearWheelRotation) > 36_000.0f) {
            float w = (float)(Math.floor(rearWheelRotation / 360.0) * 360.0);
            rearWheelRotation -= w; rearWheelRotationO -= w;
        }
    }
    /**
     * Position updates from the server. A teleport, or a jump of more than 12 blocks (squared
     * distance 144), snaps the car and zeroes physics velocity; anything else is blended over 2
     * ticks in tickRemoteView.
     */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        if (teleport || m_20275_(x, y, z) > 144.0) {
            lerpSteps = 0;
            m_6034_(x, y, z);
            m_146922_(yRot); m_5618_(yRot); m_5616_(yRot);
            physicsVelocityX = physicsVelocityY = physicsVelocityZ = 0;
            updateHullParts();
        } else {
            lerpTargetX    = x;
            lerpTargetY    = y;
            lerpTargetZ    = z;
            lerpTargetYRot = yRot;
            lerpSteps      = 2;
        }
    }

    /**
     * On the controlling client, motion sent by the server is ignored so local prediction is not
     * overwritten. Elsewhere the physics velocity takes the same value as the entity motion.
     */
    @Override
    public void m_6001_(double x, double y, double z) {
        if (m_9236_().f_46443_ && m_6109_()) return;
        physicsVelocityX = x;
        physicsVelocityY = y;
        physicsVelocityZ = z;
        super.m_6001_(x, y, z);
    }

    /**
     * Advances the interpolation one tick and mirrors the cosmetic animation from synced server data.
     */
    private void tickRemoteView() {
        // Each tick covers 1 / lerpSteps of the remaining gap. For example, a target 10 blocks
        // away moves 5 now and 5 next tick; yaw follows the wrapped shortest difference.
        if (lerpSteps > 0) {
            double nx = m_20185_() + (lerpTargetX - m_20185_()) / lerpSteps;
            double ny = m_20186_() + (lerpTargetY - m_20186_()) / lerpSteps;
            double nz = m_20189_() + (lerpTargetZ - m_20189_()) / lerpSteps;
            float  nextYaw = m_146908_()  + Mth.m_14177_((float) lerpTargetYRot - m_146908_()) / lerpSteps;
            lerpSteps--;
            m_6034_(nx, ny, nz);
            m_146922_(nextYaw); m_5618_(nextYaw); m_5616_(nextYaw);
        }

        // Mirror synced cosmetic values onto the client fields
        steerAngle  = this.f_19804_.m_135370_(DATA_VIS_STEER_ANGLE);
        bodyRoll    = this.f_19804_.m_135370_(DATA_VIS_BODY_ROLL);
        bodyPitch   = this.f_19804_.m_135370_(DATA_VIS_BODY_PITCH);
        wheelSpin   = this.f_19804_.m_135370_(DATA_VIS_WHEEL_SPIN);
        slipFactor  = this.f_19804_.m_135370_(DATA_VIS_SLIP_FACTOR);

        // Smoke on remote clients runs on the mirrored slip factor.
        spawnTireSmoke();

        // Velocity and wheel spin follow from the interpolated movement of this tick.
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        // Velocity is rebuilt from this tick's interpolated displacement, so speed-based code sees
        // a moving car.
        physicsVelocityX = dx;
        physicsVelocityY = m_20186_() - f_19855_;
        physicsVelocityZ = dz;
        this.m_20334_(physicsVelocityX, physicsVelocityY, physicsVelocityZ);

        double[] fwd  = facingVector(m_146908_());
        // Project the horizontal travel onto the car's forward axis.
        double distForward = dx * fwd[0] + dz * fwd[1];
        // Wheels turn by the distance along the car's facing.
        advanceWheelRotation(distForward);

        updateHullParts();
    }

    /**
     * Converts a car-local [forward, right] offset to world space and asks TrackSurfaces for the
     * surface there.
     */
    private SurfaceContact sampleWheelSurface(double forward, double right) {
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        double wx = m_20185_() + forward * fX + right * rX;
        double wz = m_20189_() + forward * fZ + right * rZ;
        return TrackSurfaces.sample(m_9236_(), wx, m_20186_(), wz);
    }

    private boolean hasWheelGroundContact() {
        // The entity's own ground flag wins first; otherwise each wheel is probed.
        if (m_20096_()) return true;
        // Otherwise probe beneath each of the four wheels.
        return wheelHasGroundContact( 1.84, -0.81) || wheelHasGroundContact( 1.84,  0.81) ||
               wheelHasGroundContact(-1.56, -0.81) || wheelHasGroundContact(-1.56,  0.81);
    }

    private boolean wheelHasGroundContact(double forward, double right) {
        double yawRad = Math.toRadians(m_146908_());
        double fX = -Math.sin(yawRad), fZ = Math.cos(yawRad);
        double rX = -Math.cos(yawRad), rZ = -Math.sin(yawRad);
        double wx = m_20185_() + forward * fX + right * rX;
        // Probes start 0.02 blocks below the wheel and go down to 0.35, so a wheel over a short
        // drop still counts as grounded.
        double wz = m_20189_() + forward * fZ + right * rZ;
        // Collision shapes at a few short depths below the tire, or any non-air block there.
        return hasCollisionAt(wx, m_20186_() - 0.020, wz)
                || hasCollisionAt(wx, m_20186_() - 0.080, wz)
                || hasCollisionAt(wx, m_20186_() - 0.120, wz)
                || hasCollisionAt(wx, m_20186_() - 0.350, wz)
                || hasSurfaceAt(wx, m_20186_(), wz);
    }

    private boolean hasCollisionAt(double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        BlockState state = m_9236_().m_8055_(pos);
        // Any non-empty collision shape at that block counts.
        return !state.m_60812_(m_9236_(), pos).m_83281_();
    }

    private boolean hasSurfaceAt(double x, double y, double z) {
        double[] sampleY = {y, y - 0.05, y - 0.12, y - 0.35};
        for (double sy : sampleY) {
            BlockState state = m_9236_().m_8055_(BlockPos.m_274561_(x, sy, z));
            // Unlike hasCollisionAt, any non-air block counts, including ones with no collision
            // shape.
            if (!state.m_60795_()) return true;
        }
        return false;
    }

    // ── Lap timer / pit stop detectors ───────────────────────────────────────
    private void detectLapTimerBlocksUnderCar(double fromX, double fromZ, double toX, double toZ) {
        // Runs on the server and on the controlling client. On the client only the pit stop block
        // does anything, because the timer handlers return there.
        if (m_9236_().f_46443_ && !m_6109_()) return;

        // Sample the travelled path at several body points, in up to 32 steps of about 0.25 blocks.
        double dx = toX - fromX, dz = toZ - fromZ;
        // Example: a 2-block move gives 8 steps, so 9 samples times six body points, each checking
        // five blocks down. All samples use this tick's final yaw.
        int steps = Math.max(1, Math.min(32, (int) Math.ceil(Math.hypot(dx, dz) / 0.25)));
        boolean touchingLapTimer = false;
        boolean touchingPitStop  = false;
        boolean touchingPitStopLine = false;
        boolean touchingPitStopExit = false;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double x = fromX + dx * t;
            double z = fromZ + dz * t;
            TrackMarkerTouch fl = detectTrackMarkerAtBodyPoint(x, z,  1.84, -0.81);
            TrackMarkerTouch fr = detectTrackMarkerAtBodyPoint(x, z,  1.84,  0.81);
            TrackMarkerTouch c  = detectTrackMarkerAtBodyPoint(x, z,  0.00,  0.00);
            TrackMarkerTouch rl = detectTrackMarkerAtBodyPoint(x, z, -1.56, -0.81);
            TrackMarkerTouch rr = detectTrackMarkerAtBodyPoint(x, z, -1.56,  0.81);
            TrackMarkerTouch rc = detectTrackMarkerAtBodyPoint(x, z, -1.56,  0.00);
            touchingLapTimer |= fl.lapTimer() || fr.lapTimer() || c.lapTimer()
                    || rl.lapTimer() || rr.lapTimer() || rc.lapTimer();
            touchingPitStop  |= fl.pitStop()  || fr.pitStop()  || c.pitStop()
                    || rl.pitStop() || rr.pitStop() || rc.pitStop();
            touchingPitStopLine |= fl.pitStopLine() || fr.pitStopLine() || c.pitStopLine()
                    || rl.pitStopLine() || rr.pitStopLine() || rc.pitStopLine();
            touchingPitStopExit |= fl.pitStopExit() || fr.pitStopExit() || c.pitStopExit()
                    || rl.pitStopExit() || rr.pitStopExit() || rc.pitStopExit();
        }
        // A latch is cleared only if no sample along the whole path touched its block this tick.
        if (!touchingLapTimer) {
            lapTimerTouchingDetector = false;
        }
        if (!touchingPitStopLine) {
            pitStopLineTouchingDetector = false;
        }
        if (!touchingPitStopExit) {
            pitStopExitTouchingDetector = false;
        }
        // A visit ends after more than 10 ticks without pit stop contact with no body point over a
        // pit stop block; then the car can be serviced and stopped again.
        if (!touchingPitStop) {
            long currentTick = m_9236_().m_46467_();
            if (currentTick - pitStopLastContactGameTime > 10L
                    && !isOverPitStop()) {
                pitStopTouchingDetector = false;
                pitStopServicedThisVisit = false;
                if (!m_9236_().f_46443_) {
                    f_19804_.m_135381_(DATA_PIT_STOP_LOCKED, false);
                }
                pitStopServiceLockUntilGameTime = Long.MIN_VALUE / 2;
            }
        }
    }

    /**
     * Manual gearbox limits and the selected forward gear, kept on the driving client.
     */
    private static final int MANUAL_GEAR_COUNT = 8;
    private int manualForwardGear = 1;

    /**
     * Key states from the last tick, used to act only on the press, not while the key is held.
     */
    private boolean modeKeyWasPressed = false;
    private boolean gearUpWasPressed = false;
    private boolean gearDownWasPressed = false;
    private boolean transmissionKeyWasPressed = false;

    /**
     * Turns a car-local offset into world coordinates at the given sample position, using the
     * current yaw.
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

    /**
     * Checks the block 0.1 below the car and the four below it, so marker blocks buried up to four
     * deep under the surface still trigger.
     */
    private TrackMarkerTouch detectTrackMarkerAt(double x, double z) {
        BlockPos surfacePos = BlockPos.m_274561_(x, this.m_20186_() - 0.1, z);
        boolean lapTimer = false;
        boolean pitStop = false;
        boolean pitStopLine = false;
        boolean pitStopExit = false;

        for (int depth = 0; depth <= 4; depth++) {
            TrackMarkerTouch touch = triggerTrackMarkerIfPresent(surfacePos.m_6625_(depth));
            lapTimer |= touch.lapTimer();
            pitStop |= touch.pitStop();
            pitStopLine |= touch.pitStopLine();
            pitStopExit |= touch.pitStopExit();
        }

        return new TrackMarkerTouch(lapTimer, pitStop, pitStopLine, pitStopExit);
    }

    /**
     * Each matching block calls its handler right away. Lap timer and pit blocks report a touch so
     * their latches stay set, while sector blocks report none because onSectorBlock's own sector
     * mask stops repeats.
     */
    private TrackMarkerTouch triggerTrackMarkerIfPresent(BlockPos pos) {
        BlockState state = this.m_9236_().m_8055_(pos);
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

    /**
     * Pit timing status for the leaderboard; NONE has an empty translation key.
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
         * Unknown names in saved data fall back to NONE.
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

    private boolean isOnPitLane() {
        // The car is in the pit lane if its centre or any of the four wheel points is over a pit
        // lane block.
        return bodyPointOverBlock(0.0, 0.0, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(1.84, -0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(1.84, 0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(-1.56, -0.81, ModBlocks.PIT_LANE_BLOCK.get())
                || bodyPointOverBlock(-1.56, 0.81, ModBlocks.PIT_LANE_BLOCK.get());
    }

    private boolean isOverPitStop() {
        // Like isOnPitLane, plus a rear centre point.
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
        // Looks 0.1 blocks below the body point and, if that is air, one block lower.
        BlockPos pos = BlockPos.m_274561_(x, this.m_20186_() - 0.1, z);
        BlockState state = this.m_9236_().m_8055_(pos);
        if (state.m_60795_()) {
            pos = pos.m_7495_();
            state = this.m_9236_().m_8055_(pos);
        }
        return state.m_60713_(block);
    }

    /**
     * True when another car is more than 0 and at most 15 blocks ahead, under 4 blocks to the side
     * and within 4 blocks of height.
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
     * Client-side input step for the controlling car. It turns movement keys into throttle and
     * steer, steps the clutch, handles ERS, gearbox and gear keys on the press edge, picks a gear,
     * applies all of it locally and sends it to the server. applyDriverInputFromPacket redoes the
     * clutch, lock and flag checks there.
     */
    private void readLocalInputAndBroadcast() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        Options options = minecraft.f_91066_;
        float throttle = 0.0F;
        float steer = 0.0F;
        // Forward adds 1 and back takes 1, so both held cancel to 0; steer works the same way.
        if (options.f_92085_.m_90857_()) throttle += 1.0F;
        if (options.f_92087_.m_90857_()) throttle -= 1.0F;
        if (options.f_92086_.m_90857_()) steer -= 1.0F;
        if (options.f_92088_.m_90857_()) steer += 1.0F;

        boolean clutchPressed = ModKeyMappings.START_CLUTCH.m_90857_();
        boolean wasClutchActive = isStartClutchActive();
        updateStartClutch(clutchPressed);
        // Starting includes the tick the clutch is released, so manual mode starts again from
        // first gear.
        boolean starting = isStartClutchActive() || startClutch.isEngaging() || wasClutchActive;
        if (starting) {
            manualForwardGear = 1;
        }

        boolean ersDisabled = isErsDisabledByFlag();
        if (ersDisabled && getErsMode() > 0) setErsMode(0);
        
        boolean boostPressed = ModKeyMappings.ACTIVATE_ERS.m_90857_() && !ersDisabled;

        boolean modeKeyPressed = ModKeyMappings.TOGGLE_ERS_MODE.m_90857_();
        if (!ersDisabled && modeKeyPressed && !modeKeyWasPressed) {
            // Mode keys cycle 0 → 1 → 2 → 0 and are ignored under an ERS-disabling flag.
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
        gearUpWasPressed = gearUpPressed;

        boolean gearDownPressed = ModKeyMappings.GEAR_DOWN.m_90857_();
        boolean gearDownEdge = gearDownPressed && !gearDownWasPressed;
        gearDownWasPressed = gearDownPressed;

        double[] facing = facingVector(this.m_146908_());
        // Signed forward speed in blocks per tick; negative means rolling backward.
        double fwd = physicsVelocityX * facing[0] + physicsVelocityZ * facing[1];
        double speedKmh = physicsHorizontalSpeedMs() * 3.6;

        if (!isAutoGearbox() && !starting) {
            // Manual shifts stay within 1..8; during a start the keys are ignored.
            if (gearUpEdge) manualForwardGear = Math.min(MANUAL_GEAR_COUNT, manualForwardGear + 1);
            if (gearDownEdge) manualForwardGear = Math.max(1, manualForwardGear - 1);
        }

        // Gear choice: first while starting; a forward gear under throttle or when rolling
        // forward; when braking, the current gear while still moving forward, else -1; and 0 when
        // coasting near standstill.
        int gear = getGear();
        if (starting) gear = 1;
        else if (throttle > 0.0F || fwd > 0.05) {
            if (isAutoGearbox()) {
                // Auto mode holds first gear below 5 km/h. Example: 120 km/h from first goes up
                // past 90 and 117 km/h to third, and stays there because it is above third's 106.6
                // km/h downshift point.
                gear = speedKmh < 5.0 ? 1 : autoGearForSpeed(speedKmh, Math.max(1, gear));
            } else {
                gear = manualForwardGear;
            }
        } else if (throttle < 0.0F) {
            gear = fwd > 0.1 ? Math.max(1, gear) : -1;
        } else if (Math.abs(fwd) < 0.05) gear = 0;

        // Local values are set before sending, and the packet carries the clamped gear.
        setGear(gear);
        setDriverInput(throttle, steer);
        setBoostActive(boostPressed);
        ModNetwork.CHANNEL.sendToServer(new ServerboundCarInputPacket(
                this.m_19879_(), throttle, steer, boostPressed,
                getGear(), getErsMode(), isAutoGearbox(), this.m_146908_(), clutchPressed));
    }

    /**
     * Sneak-use deletes the car on the server with particles and a sound. Using a formula tire
     * fits it to the nearest empty wheel. Any other use mounts the player if the car is empty.
     */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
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
                if (slot < 0) {
                    player.m_5661_(Component.m_237115_("message.formula_mc.wheels_full"), true);
                } else {
                    // Creative players keep the tire.
                    if (!player.m_150110_().f_35937_) held.m_41774_(1);
                    this.m_5496_(SoundEvents.f_12013_, 0.8F, 1.1F);
                    Component name = Component.m_237115_("item.formula_mc.formula_tire_" + tire.getCompound().key());
                    player.m_5661_(Component.m_237110_("message.formula_mc.wheel_installed", name, installedWheelCount()), true);
                }
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }

        // Mounting happens only on the server and only when there are no passengers yet.
        if (!this.m_9236_().f_46443_ && this.m_20197_().isEmpty()) {
            if (player.m_20329_(this)) {
                // A new driver gets the current timer state straight away.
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
        // Only a player passenger counts as the driver; other passengers leave the car driverless.
        return this.m_146895_() instanceof Player player ? player : null;
    }

    /**
     * The parked yaw is taken before the base removal, while the driver is still present. If no
     * driver is left afterwards, the car stops and turns to that yaw, and on the server a teleport
     * packet syncs the final position and rotation.
     */
    @Override
    protected void m_20351_(Entity passenger) {
        boolean driverRemoved = passenger == this.m_6688_();
        float parkedYaw = driverRemoved ? reportedDismountYaw(passenger) : this.m_146908_();

        super.m_20351_(passenger);
        if (driverRemoved && this.m_6688_() == null) {
            stopDrivingMotion(this.m_20184_().f_82480_);
            setParkedYaw(parkedYaw);
            this.lastDriverYawPlayer = null;
            this.lastDriverYawGameTime = Long.MIN_VALUE;
        }
        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_7726_().m_8445_(this, new ClientboundTeleportEntityPacket(this));
        }
    }

    /**
     * Uses the driver's reported yaw only on the server, for the same player, and when it is 0 to
     * 10 ticks old; otherwise the car keeps its current yaw.
     */
    private float reportedDismountYaw(Entity passenger) {
        if (this.m_9236_().f_46443_ || !(passenger instanceof Player player)) {
            return this.m_146908_();
        }

        if (player.m_20148_().equals(this.lastDriverYawPlayer)) {
            long age = this.m_9236_().m_46467_() - this.lastDriverYawGameTime;
            // Use the driver's reported yaw only if it is at most ten ticks old.
            if (age >= 0 && age <= 10) {
                return this.lastDriverReportedYaw;
            }
        }
        return this.m_146908_();
    }

    /**
     * The yaw goes to all rotation fields, f_19859_ included, so there is no turn to interpolate,
     * and the hull parts follow.
     */
    private void setParkedYaw(float yaw) {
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

    /**
     * Lap timer state. Start and trigger times are game times, elapsed values are tick counts, and
     * 0 means none.
     */
    private boolean lapTimerRunning = false;
    private long lapTimerStartGameTime = 0L;
    private long lapTimerLastTriggerGameTime = Long.MIN_VALUE / 2;
    private BlockPos lapTimerLastTriggerPos;
    private long lapTimerLastElapsedTicks = 0L;
    private long lapTimerBestElapsedTicks = 0L;
    private PitTimingState pitTimingState = PitTimingState.NONE;
    /**
     * Bits 0..2 mark sectors 1..3 passed on the current lap.
     */
    private int lapSectorMask = 0;
    private long currentSectorStartGameTime = 0L;
    /**
     * Per-sector arrays indexed 0..2 for sectors 1..3. Statuses are 0 for none, 1 for plain, 2 for
     * personal best and 3 for session best.
     */
    private final long[] currentLapSectorTicks = new long[3];
    private final long[] personalBestSectorTicks = new long[3];
    private final int[] currentLapSectorStatuses = new int[3];

    // Race progress
    private int raceCompletedLaps = 0;
    /**
     * Total time of valid race laps; only used in race sessions.
     */
    private long raceTotalElapsedTicks = 0L;
    private long penaltyTicks = 0L;
    private long raceCurrentLapStartGameTime = 0L;

    @Override
    protected void m_7378_(CompoundTag compound) {
        if (compound.m_128441_("wheelRotation")) wheelRotation = compound.m_128457_("wheelRotation");
        if (compound.m_128441_("rearWheelRotation")) rearWheelRotation = compound.m_128457_("rearWheelRotation");
        if (compound.m_128441_("steerAngle")) steerAngle = compound.m_128457_("steerAngle");
        if (compound.m_128441_("yawRate")) yawRate = compound.m_128457_("yawRate");
        if (compound.m_128441_("bodyRoll")) bodyRoll = compound.m_128457_("bodyRoll");
        if (compound.m_128441_("bodyPitch")) bodyPitch = compound.m_128457_("bodyPitch");
        if (compound.m_128441_("wheelSpin")) wheelSpin = compound.m_128457_("wheelSpin");
        if (compound.m_128441_("slipFactor")) slipFactor = compound.m_128457_("slipFactor");
        if (compound.m_128441_("spinOut")) spinOut = compound.m_128471_("spinOut");
        if (compound.m_128441_("ersCharge")) setErsCharge(compound.m_128457_("ersCharge"));
        if (compound.m_128441_("ersMode")) setErsMode(compound.m_128451_("ersMode"));
        // The "manualGear" key holds the synced gear, clamped on load by setGear.
        if (compound.m_128441_("manualGear")) setGear(compound.m_128451_("manualGear"));
        if (compound.m_128441_("autoGearbox")) setAutoGearbox(compound.m_128471_("autoGearbox"));
        if (compound.m_128441_("wheels")) {
            CompoundTag wheels = compound.m_128469_("wheels");
            String[] keys = {"fl", "fr", "rl", "rr"};
            for (int i = 0; i < 4; i++) {
                TireCompound comp = wheels.m_128441_(keys[i])
                        ? TireCompound.byKey(wheels.m_128461_(keys[i])) : null;
                this.f_19804_.m_135381_(wheelSlotAccessor(i), comp == null ? -1 : comp.ordinal());
            }
        }
        // Per-wheel wear is preferred; the single "tireWear" value is used only when the per-wheel
        // tag is missing, and then applies to all four slots.
        if (compound.m_128441_("tireWearByWheel")) {
            CompoundTag wearByWheel = compound.m_128469_("tireWearByWheel");
            String[] keys = {"fl", "fr", "rl", "rr"};
            for (int i = 0; i < 4; i++) {
                if (wearByWheel.m_128441_(keys[i])) {
                    setTireWear(i, wearByWheel.m_128457_(keys[i]));
                }
            }
            syncAverageTireWear();
        } else if (compound.m_128441_("tireWear")) {
            setAllTireWear(compound.m_128457_("tireWear"));
        }
        if (compound.m_128441_("tireWarmth")) this.f_19804_.m_135381_(DATA_TIRE_WARMTH, compound.m_128457_("tireWarmth"));
        if (compound.m_128441_("rainSoak")) this.f_19804_.m_135381_(DATA_RAIN_SOAK, compound.m_128457_("rainSoak"));
        if (compound.m_128441_("lapTimerLastElapsedTicks")) lapTimerLastElapsedTicks = compound.m_128454_("lapTimerLastElapsedTicks");
        if (compound.m_128441_("lapTimerBestElapsedTicks")) lapTimerBestElapsedTicks = compound.m_128454_("lapTimerBestElapsedTicks");
        if (compound.m_128441_("lapSectorMask")) lapSectorMask = compound.m_128451_("lapSectorMask");
        if (compound.m_128441_("currentSectorStartGameTime")) currentSectorStartGameTime = compound.m_128454_("currentSectorStartGameTime");
        for (int i = 0; i < 3; i++) {
            int sector = i + 1;
            if (compound.m_128441_("currentLapSector" + sector + "Ticks")) currentLapSectorTicks[i] = compound.m_128454_("currentLapSector" + sector + "Ticks");
            if (compound.m_128441_("personalBestSector" + sector + "Ticks")) personalBestSectorTicks[i] = compound.m_128454_("personalBestSector" + sector + "Ticks");
            if (compound.m_128441_("currentLapSector" + sector + "Status")) currentLapSectorStatuses[i] = compound.m_128451_("currentLapSector" + sector + "Status");
        }
        // Unknown saved names load as NONE.
        if (compound.m_128441_("pitTimingState")) pitTimingState = PitTimingState.byName(compound.m_128461_("pitTimingState"));
        if (compound.m_128441_("setup")) {
            CompoundTag setup = compound.m_128469_("setup");
            // The setup goes through setCarSetup, so it reaches the synced accessors.
            setCarSetup(new CarSetup(
                    setup.m_128459_("downforce"),
                    setup.m_128459_("aeroBalance"),
                    setup.m_128459_("steeringLock"),
                    setup.m_128459_("brakeBias"),
                    setup.m_128451_("gearRatio"),
                    setup.m_128459_("rearStability")
            ));
        }
        if (compound.m_128441_("raceCompletedLaps")) raceCompletedLaps = compound.m_128451_("raceCompletedLaps");
        if (compound.m_128441_("raceTotalElapsedTicks")) raceTotalElapsedTicks = compound.m_128454_("raceTotalElapsedTicks");
        if (compound.m_128441_("penaltyTicks")) penaltyTicks = compound.m_128454_("penaltyTicks");
        if (compound.m_128441_("raceCurrentLapStartGameTime")) raceCurrentLapStartGameTime = compound.m_128454_("raceCurrentLapStartGameTime");
        if (compound.m_128441_("skin")) {
            CarSkin skin = CarSkin.byKey(compound.m_128461_("skin"));
            // An unknown skin key leaves the current skin.
            if (skin != null) setSkin(skin);
        }
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        compound.m_128350_("wheelRotation", wheelRotation);
        compound.m_128350_("rearWheelRotation", rearWheelRotation);
        compound.m_128350_("steerAngle", steerAngle);
        compound.m_128350_("yawRate", yawRate);
        compound.m_128350_("bodyRoll", bodyRoll);
        compound.m_128350_("bodyPitch", bodyPitch);
        compound.m_128350_("wheelSpin", wheelSpin);
        compound.m_128350_("slipFactor", slipFactor);
        compound.m_128379_("spinOut", spinOut);
        compound.m_128350_("ersCharge", getErsCharge());
        compound.m_128405_("ersMode", getErsMode());
        compound.m_128405_("manualGear", getGear());
        compound.m_128379_("autoGearbox", isAutoGearbox());
        CompoundTag wheels = new CompoundTag();
        String[] keys = {"fl", "fr", "rl", "rr"};
        for (int i = 0; i < 4; i++) {
            TireCompound comp = getWheelCompound(i);
            if (comp != null) wheels.m_128359_(keys[i], comp.key());
        }
        compound.m_128365_("wheels", wheels);
        // written too for older builds; new saves use tireWearByWheel below
        compound.m_128350_("tireWear", getTireWear());
        CompoundTag tireWearByWheel = new CompoundTag();
        tireWearByWheel.m_128350_("fl", getTireWear(0));
        tireWearByWheel.m_128350_("fr", getTireWear(1));
        tireWearByWheel.m_128350_("rl", getTireWear(2));
        tireWearByWheel.m_128350_("rr", getTireWear(3));
        compound.m_128365_("tireWearByWheel", tireWearByWheel);
        compound.m_128350_("tireWarmth", getTireWarmth());
        compound.m_128350_("rainSoak", getRainSoak());
        compound.m_128356_("lapTimerLastElapsedTicks", lapTimerLastElapsedTicks);
        compound.m_128356_("lapTimerBestElapsedTicks", lapTimerBestElapsedTicks);
        compound.m_128405_("lapSectorMask", lapSectorMask);
        compound.m_128356_("currentSectorStartGameTime", currentSectorStartGameTime);
        for (int i = 0; i < 3; i++) {
            int sector = i + 1;
            compound.m_128356_("currentLapSector" + sector + "Ticks", currentLapSectorTicks[i]);
            compound.m_128356_("personalBestSector" + sector + "Ticks", personalBestSectorTicks[i]);
            compound.m_128405_("currentLapSector" + sector + "Status", currentLapSectorStatuses[i]);
        }
        compound.m_128359_("pitTimingState", pitTimingState.name());
        CarSetup setup = getCarSetup();
        CompoundTag setupTag = new CompoundTag();
        setupTag.m_128347_("downforce", setup.downforce());
        setupTag.m_128347_("aeroBalance", setup.aeroBalance());
        setupTag.m_128347_("steeringLock", setup.steeringLock());
        setupTag.m_128347_("brakeBias", setup.brakeBias());
        setupTag.m_128405_("gearRatio", setup.gearRatio());
        setupTag.m_128347_("rearStability", setup.rearStability());
        compound.m_128365_("setup", setupTag);
        compound.m_128405_("raceCompletedLaps", raceCompletedLaps);
        compound.m_128356_("raceTotalElapsedTicks", raceTotalElapsedTicks);
        compound.m_128356_("penaltyTicks", penaltyTicks);
        compound.m_128356_("raceCurrentLapStartGameTime", raceCurrentLapStartGameTime);
        compound.m_128359_("skin", getSkin().key());
    }

    // Car facing direction (x, z) for a given yaw in degrees.
    private static double[] facingVector(double yawDegrees) {
        double rad = Math.toRadians(yawDegrees);
        // Yaw 0 faces (0, 1), toward +Z, and yaw 90 faces (-1, 0).
        return new double[]{-Math.sin(rad), Math.cos(rad)};
    }

    // Per-gear top speed, m/s, used by the auto-shift thresholds below.
    private static double maxSpeedForGear(int gear) {
        // Top speed per gear in m/s, with km/h in the notes. Gear 0, -1 and any number above 8 use
        // 16.7 m/s.
        return switch (gear) {
            case 1 -> 27.78;  // 100
            case 2 -> 36.11;  // 130
            case 3 -> 45.83;  // 165
            case 4 -> 55.56;  // 200
            case 5 -> 66.67;  // 240
            case 6 -> 77.78;  // 280
            case 7 -> 88.89;  // 320
            case 8 -> 102.78; // 370
            default -> 16.7;
        };
    }

    // Speed (km/h) above which auto gearbox shifts from gear to gear+1.
    private static double gearUpshiftKmh(int gear) {
        // Upshift at 90 percent of the gear's top speed, 86 percent in seventh; eighth never
        // shifts up. For example, first shifts at 90 km/h and seventh at 275.2 km/h.
        if (gear < 1 || gear >= 8) return Double.MAX_VALUE;
        double fraction = (gear == 7) ? 0.86 : 0.90;
        return maxSpeedForGear(gear) * 3.6 * fraction;
    }

    private static double gearDownshiftKmh(int gear) {
        if (gear <= 1) return -1.0;
        // For example, second drops to first below 82 km/h.
        return maxSpeedForGear(gear - 1) * 3.6 * 0.82; // 82% of previous gear's top speed
    }

    // Shifts up, then down, from the current gear until the speed fits the gear's range.
    private static int autoGearForSpeed(double speedKmh, int currentGear) {
        // Example: 200 km/h from second climbs past 117, 148.5 and 180 km/h to fifth, whose
        // upshift point is 216, and no downshift follows because fifth's downshift point is 164
        // km/h.
        int gear = Math.max(1, currentGear);
        while (gear < 8 && speedKmh >= gearUpshiftKmh(gear)) gear++;
        while (gear > 1 && speedKmh < gearDownshiftKmh(gear)) gear--;
        return gear;
    }

    @Override
    protected void m_19956_(Entity passenger, MoveFunction moveFunction) {
        // Only this car's own passengers are positioned.
        if (!this.m_20363_(passenger)) return;

        double[] forward = facingVector(this.m_146908_());
        double forwardX = forward[0];
        double forwardZ = forward[1];

        // This right vector is the opposite of the one used elsewhere; all seat offsets are 0, so
        // it has no effect.
        double rightX = forwardZ;
        double rightZ = -forwardX;

        // Seat offset from the car's origin.
        double localForward = 0.0;
        double localRight = 0.0; // left/right (0 = centerline)
        double localUp = 0.00;

        double targetX = this.m_20185_() + localForward * forwardX + localRight * rightX;
        // Seat height is the car's y plus m_6048_ (0 here) plus the passenger's own offset,
        // lowered by 0.04.
        double targetY = this.m_20186_() + this.m_6048_() + passenger.m_6049_() - 0.04 + localUp;
        double targetZ = this.m_20189_() + localForward * forwardZ + localRight * rightZ;
        moveFunction.m_20372_(passenger, targetX, targetY, targetZ);
        clampRotation(passenger);
    }

    @Override
    public void m_7340_(Entity passenger) {
        // Applies the same rotation clamp used while positioning the passenger.
        clampRotation(passenger);
    }

    // In third person the local player's yaw may swing up to 105 degrees from the car's heading while the
    // body stays aligned with the car; otherwise the rider faces straight ahead.
    private void clampRotation(Entity passenger) {
        // In third person on the local client, the body turns with the car and the view may swing
        // up to 105 degrees; for example, 130 degrees off is pulled back by 25. Otherwise the
        // rider faces the car's yaw with pitch 0.
        float carYaw = this.m_146908_();
        if (isLocalPlayerInThirdPerson(passenger)) {
            passenger.m_5618_(carYaw);
            float delta = Mth.m_14177_(passenger.m_146908_() - carYaw);
            float clamped = Mth.m_14036_(delta, -105f, 105f);
            passenger.f_19859_ += clamped - delta;
            passenger.m_146922_(passenger.m_146908_() + clamped - delta);
            passenger.m_5616_(passenger.m_146908_());
            return;
        }
        passenger.m_146922_(carYaw);
        passenger.f_19859_ = this.f_19859_;
        passenger.m_5618_(carYaw);
        passenger.m_5616_(carYaw);
        passenger.m_146926_(0f);
        passenger.f_19860_ = 0f;
    }

    private boolean isLocalPlayerInThirdPerson(Entity passenger) {
        // Always false on the server; on the client it needs a player passenger for which m_7578_
        // holds and a camera option whose m_90612_ check is false.
        if (!this.m_9236_().f_46443_) return false;
        if (passenger instanceof Player player && player.m_7578_()) {
            return !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
        }
        return false;
    }

    @Override
    public double m_6048_() {
        // Returns 0, so seat height comes only from the passenger offset and the -0.04 in
        // m_19956_.
        return 0.0;
    }

}
