package com.welberio.formula_mc.entity;

import com.welberio.formula_mc.client.PitStopScreen;
import com.welberio.formula_mc.network.ClientboundLapTimerPacket;
import com.welberio.formula_mc.network.ClientboundOpenPitStopPacket;
import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.physics.CarSetup;
import com.welberio.formula_mc.race.RaceSession;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * Car entity that keeps lap, sector and pit timing on the server, and exposes driving, setup and
 * visual state through synced entity data.
 */
public class FormulaCarEntity extends Entity implements GeoEntity {
    private static final EntityDataAccessor<Boolean> DATA_START_CLUTCH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> DATA_START_RPM =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_CLUTCH_RELEASE_TICKS =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    /** Серверный снимок ввода водителя. */
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_STEER =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ERS_CHARGE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_BOOST_ACTIVE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_ERS_MODE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GEAR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_AUTO_GEARBOX =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Флаг грязного воздуха. */
    private static final EntityDataAccessor<Boolean> DATA_DIRTY_AIR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_WET =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Флаг «овертейк разрешён». */
    private static final EntityDataAccessor<Boolean> DATA_OVERTAKE_OK =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    /** Серверный снимок визуальных параметров для синхронизации клиент-сервер. */
    private static final EntityDataAccessor<Float> DATA_VIS_STEER_ANGLE =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_ROLL =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_BODY_PITCH =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_WHEEL_SPIN =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_VIS_SLIP_FACTOR =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_SPIN_OUT =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_PIT_STOP_LOCKED =
            SynchedEntityData.m_135353_(FormulaCarEntity.class, EntityDataSerializers.f_135035_);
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
     * Every synced accessor gets its default here. Wheel slots and the clutch release counter
     * start at -1; the counter's -1 is the same idle value stopDrivingMotion restores.
     */
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_START_CLUTCH, false);
        this.f_19804_.m_135372_(DATA_START_RPM, 4000.0f);
        this.f_19804_.m_135372_(DATA_CLUTCH_RELEASE_TICKS, -1);
        this.f_19804_.m_135372_(DATA_THROTTLE, 0.0f);
        this.f_19804_.m_135372_(DATA_STEER, 0.0f);
        this.f_19804_.m_135372_(DATA_ERS_CHARGE, 0.0f);
        this.f_19804_.m_135372_(DATA_BOOST_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_ERS_MODE, 0);
        this.f_19804_.m_135372_(DATA_GEAR, 0);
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
        this.f_19804_.m_135372_(DATA_SETUP_DOWNFORCE, 5.0f);
        this.f_19804_.m_135372_(DATA_SETUP_AERO_BALANCE, 46.5f);
        this.f_19804_.m_135372_(DATA_SETUP_STEERING_LOCK, 21.0f);
        this.f_19804_.m_135372_(DATA_SETUP_BRAKE_BIAS, 58.0f);
        this.f_19804_.m_135372_(DATA_SETUP_GEAR_RATIO, 0);
        this.f_19804_.m_135372_(DATA_SETUP_REAR_STABILITY, 5.0f);
        this.f_19804_.m_135372_(DATA_WHEEL_FL, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_FR, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_RL, -1);
        this.f_19804_.m_135372_(DATA_WHEEL_RR, -1);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_FL, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_FR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_RL, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WEAR_RR, 0.0f);
        this.f_19804_.m_135372_(DATA_TIRE_WARMTH, 0.0f);
        this.f_19804_.m_135372_(DATA_RAIN_SOAK, 0.0f);
        this.f_19804_.m_135372_(DATA_SKIN, CarSkin.defaultSkin().ordinal());
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animatableInstanceCache;
    }

    public void onLapTimerBlock(BlockPos pos) {
        if (m_9236_().f_46443_) {
            return;
        }
        if (RaceSession.isSessionStopped()) {
            syncLapTimerToDriver();
            return;
        }
        // Пока машина стоит на линии/блоке — не считаем повторный старт/финиш.
        if (this.lapTimerTouchingDetector) {
            return;
        }
        // The flag is set before the debounce check, so a touch rejected by the debounce still
        // counts as being on the line. It is cleared in resetLapSessionState.
        this.lapTimerTouchingDetector = true;
        long gameTime = m_9236_().m_46467_();
        // Анти-дребезг: повторное срабатывание раньше 40 тиков игнорируется.
        if (gameTime - lapTimerLastTriggerGameTime < 40L) {
            return;
        }
        lapTimerLastTriggerGameTime = gameTime;
        this.lapTimerLastTriggerPos = pos.m_7949_();
        boolean qualificationStageExpired = RaceSession.isQualification()
                && RaceSession.qualificationStageRemainingTicks(gameTime) <= 0L;

        // Касание старт/финиша сбрасывает pit-state.
        if (this.pitTimingState != PitTimingState.NONE) {
            this.pitTimingState = PitTimingState.NONE;
        }

        if (!lapTimerRunning) {
            // После окончания этапа квалификации новый круг не начинается.
            if (qualificationStageExpired) {
                syncLapTimerToDriver();
                return;
            }
            // Once the lap limit is reached, further crossings only resend the timer state.
            if (RaceSession.hasLapLimit() && raceCompletedLaps >= RaceSession.targetLaps()) {
                syncLapTimerToDriver();
                return;
            }
            // Первое пересечение только запускает таймер, оно не засчитывается как завершённый круг.
            lapTimerRunning = true;
            lapTimerStartGameTime = gameTime;
            currentSectorStartGameTime = gameTime;
            lapSectorMask = 0;
            resetCurrentLapSectors();
            if (RaceSession.isRace()) raceCurrentLapStartGameTime = gameTime;
        } else {
            // A lap with any sector missing is neither timed nor counted. Unless the stage
            // expired, the timer still restarts below, so the next lap begins from this crossing.
            boolean validLap = hasCompletedRequiredSectors();
            if (validLap) {
                // Clamped at 0, so a crossing at or before the start time never yields a negative
                // lap.
                lapTimerLastElapsedTicks = Math.max(0L, gameTime - lapTimerStartGameTime);
                if (RaceSession.isRace()) {
                    raceCompletedLaps++;
                    raceTotalElapsedTicks += lapTimerLastElapsedTicks;
                } else if (lapTimerLastElapsedTicks > 0L
                        && (lapTimerBestElapsedTicks == 0L
                        || lapTimerLastElapsedTicks < lapTimerBestElapsedTicks)) {
                    lapTimerBestElapsedTicks = lapTimerLastElapsedTicks;
                }
                // Race laps add to the total time instead of competing for best lap. Both modes
                // count a valid lap exactly once, before the result is recorded.
                if (!RaceSession.isRace()) raceCompletedLaps++;
                recordLapResultForDriver();
            }
            // Таймер останавливается, если этап истёк или достигнут лимит кругов.
            if (qualificationStageExpired
                    || (validLap && RaceSession.hasLapLimit() && raceCompletedLaps >= RaceSession.targetLaps())) {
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
        syncLapTimerToDriver();
    }

    /** Вызывается сигнальным блоком сектора. Секторы должны проезжаться строго 1→2→3. */
    public void onSectorBlock(int sectorIndex) {
        if (m_9236_().f_46443_ || !lapTimerRunning || RaceSession.isSessionStopped() || sectorIndex < 1 || sectorIndex > 3) {
            return;
        }
        int index = sectorIndex - 1;
        int bit = 1 << index;
        if ((lapSectorMask & bit) != 0) {
            return;
        }

        // Сектор засчитывается только по порядку.
        int expectedSector = Integer.bitCount(lapSectorMask) + 1;
        // Sectors only enter the mask in order, so it holds 0, 0b001, 0b011 or 0b111. With 0b011,
        // bitCount is 2 and only sector 3 is accepted. A skipped or repeated sector is ignored
        // without resetting the lap.
        if (sectorIndex != expectedSector) {
            return;
        }

        long gameTime = m_9236_().m_46467_();
        long sectorTicks = Math.max(0L, gameTime - currentSectorStartGameTime);
        // Статус сектора: 3 — лучший в сессии, 2 — личный лучший, 1 — обычный.
        boolean personalBest = sectorTicks > 0L
                && (personalBestSectorTicks[index] == 0L
                || sectorTicks < personalBestSectorTicks[index]);
        // A zero-tick sector is never a personal best, and an empty slot (0) accepts the first
        // positive time. Example: stored 400, new 380 gives status 2, or 3 if the session also
        // reports an overall best.
        if (personalBest) personalBestSectorTicks[index] = sectorTicks;
        // The session receives every sector time, not only personal bests, and decides the overall
        // best itself.
        boolean overallBest = RaceSession.recordSectorTime(sectorIndex, sectorTicks);
        currentLapSectorTicks[index] = sectorTicks;
        currentLapSectorStatuses[index] = overallBest ? 3 : (personalBest ? 2 : 1);
        currentSectorStartGameTime = gameTime;
        lapSectorMask |= bit;
        syncLapTimerToDriver();
    }

    /**
     * Контакт с блоком пит-стопа: останавливает машину и открывает меню пит-стопа
     * (не чаще раза в 20 тиков). Одно обслуживание за визит.
     */
    public void onPitStopBlock(BlockPos pos) {
        if (m_9236_().f_46443_) {
            // This branch runs where f_46443_ is set. It stops the car locally and opens the
            // screen directly, with its own 20-tick limit, instead of waiting for the packet.
            if (!m_6109_() || isPitStopServiceLocked()) {
                return;
            }
            stopForPitStop();
            pitStopTouchingDetector = true;
            long clientGameTime = m_9236_().m_46467_();
            if (clientGameTime - pitStopLastMenuGameTime < 20L) return;
            pitStopLastMenuGameTime = clientGameTime;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PitStopScreen.open(m_19879_()));
            return;
        }
        long gameTime = m_9236_().m_46467_();
        pitStopLastContactGameTime = gameTime;
        // Contact time is refreshed even when service is locked or already done. This keeps the
        // 600-tick window of canUsePitStopMenu open while the car sits on the block.
        if (pitStopServicedThisVisit || gameTime < pitStopServiceLockUntilGameTime) {
            pitStopTouchingDetector = true;
            return;
        }
        stopForPitStop();
        this.pitStopTouchingDetector = true;
        // The car is stopped on every contact, but the menu is sent at most once per 20 ticks.
        // With no ServerPlayer driving, the car stops and no menu time is recorded.
        if (gameTime - pitStopLastMenuGameTime < 20L) return;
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
        if (m_9236_().f_46443_ || RaceSession.isSessionStopped()) return;
        if (pitStopLineTouchingDetector) {
            return;
        }
        this.pitStopLineTouchingDetector = true;
        // В гонке pit entry остаётся частью текущего круга: вход в пит-лейн — это не завершение круга.
        // В quali/practice pit state переводит таймер в IN_PIT и отменяет текущий быстрый круг.
        this.pitTimingState = PitTimingState.IN_PIT;
        // In a race the lap keeps running through the pit lane. Elsewhere the current timed lap is
        // dropped, while last and best times are kept.
        if (!RaceSession.isRace()) abortCurrentTimedLap();
        syncLapTimerToDriver();
    }

    /**
     * Линия выезда из пит-лейна. В гонке срабатывает как линия старт/финиш;
     * в quali/practice начинается out-lap без зачётного круга.
     */
    public void onPitStopExitBlock(BlockPos pos) {
        if (m_9236_().f_46443_ || RaceSession.isSessionStopped()) return;
        if (pitStopExitTouchingDetector) return;
        this.pitStopExitTouchingDetector = true;
        if (RaceSession.isRace()) {
            this.pitTimingState = PitTimingState.NONE;
            // onLapTimerBlock has its own touching flag and 40-tick debounce, so this exit
            // crossing is ignored if either is still active from the start/finish line.
            onLapTimerBlock(pos);
        } else {
            this.pitTimingState = PitTimingState.OUT_LAP;
            abortCurrentTimedLap();
            syncLapTimerToDriver();
        }
    }

    /** Останавливает машину на пит-стопе. */
    private void stopForPitStop() {
        stopDrivingMotion(-0.08);
    }

    /**
     * Clears driving motion and the start-clutch state, putting clutch, RPM and visual values back
     * to the defaults from m_8097_ (-1 ticks, 4000 RPM, zero slip). Horizontal velocity is zeroed
     * in both the physics fields and the entity motion; the vertical part takes the given value.
     */
    private void stopDrivingMotion(double verticalMotion) {
        this.startClutch.reset();
        this.f_19804_.m_135381_(DATA_CLUTCH_RELEASE_TICKS, -1);
        this.f_19804_.m_135381_(DATA_START_CLUTCH, false);
        this.f_19804_.m_135381_(DATA_START_RPM, 4000.0f);
        setDriverInput(0.0f, 0.0f);
        setBoostActive(false);
        this.physicsVelocityX = 0.0;
        this.physicsVelocityY = verticalMotion;
        this.physicsVelocityZ = 0.0;
        m_20334_(0.0, verticalMotion, 0.0);
        this.yawRate = 0.0f;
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
        // A lap is valid only with all three sector bits set.
        return (lapSectorMask & 0b111) == 0b111;
    }

    /**
     * Last, best and personal-best sector times survive an abort; only the running lap is cleared.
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
        return !m_9236_().f_46443_
                && !pitStopServicedThisVisit
                && (m_9236_().m_46467_() - pitStopLastContactGameTime <= 600L || isOverPitStop());
    }

    /** Записывает результат круга пилота в сессию. */
    private void recordLapResultForDriver() {
        // Called after the lap counters are updated, so the session receives the new lap count and
        // times. Only ServerPlayer drivers are recorded.
        if (m_6688_() instanceof ServerPlayer player) {
            RaceSession.recordDriverResult(player.m_20148_(), player.m_36316_().getName(),
                    lapTimerLastElapsedTicks, lapTimerBestElapsedTicks, raceCompletedLaps, "",
                    raceTotalElapsedTicks, penaltyTicks);
        }
    }

    /** Отправляет текущее состояние таймера только его пилоту. */
    private void syncLapTimerToDriver() {
        // Nothing is sent when the driver is not a ServerPlayer.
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
        if (m_9236_().f_46443_) return;
        if (lapTimerRunning) {
            // The running time becomes the last lap time, but the lap is neither counted nor
            // recorded, and the best time stays unchanged. Sector times shown so far are kept;
            // only the mask is cleared.
            lapTimerLastElapsedTicks = Math.max(0L, m_9236_().m_46467_() - lapTimerStartGameTime);
        }
        lapTimerRunning = false;
        currentSectorStartGameTime = 0L;
        lapSectorMask = 0;
        syncLapTimerToDriver();
    }

    /** Возвращает время текущего круга. */
    public long getLapTimerCurrentElapsedTicks() {
        // A stopped timer reports 0, not the last elapsed time.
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
        // Sector numbers are 1-based, and anything outside 1..3 reads as 0 instead of throwing.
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
        // Non-positive amounts are ignored, and so are calls where f_46443_ is set, so penalties
        // only grow where it is false.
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

    public CarSetup getCarSetup() {
        // Reads the six synced setup values into a new CarSetup on each call.
        return new CarSetup(f_19804_.m_135370_(DATA_SETUP_DOWNFORCE),
                f_19804_.m_135370_(DATA_SETUP_AERO_BALANCE),
                f_19804_.m_135370_(DATA_SETUP_STEERING_LOCK),
                f_19804_.m_135370_(DATA_SETUP_BRAKE_BIAS),
                f_19804_.m_135370_(DATA_SETUP_GEAR_RATIO),
                f_19804_.m_135370_(DATA_SETUP_REAR_STABILITY));
    }

    public void setCarSetup(CarSetup setup) {
        // A null setup falls back to CarSetup.balanced(). Values are written as given, with
        // doubles narrowed to float and the gear ratio kept as an int.
        CarSetup clamped = setup == null ? CarSetup.balanced() : setup;
        f_19804_.m_135381_(DATA_SETUP_DOWNFORCE, (float) clamped.downforce());
        f_19804_.m_135381_(DATA_SETUP_AERO_BALANCE, (float) clamped.aeroBalance());
        f_19804_.m_135381_(DATA_SETUP_STEERING_LOCK, (float) clamped.steeringLock());
        f_19804_.m_135381_(DATA_SETUP_BRAKE_BIAS, (float) clamped.brakeBias());
        f_19804_.m_135381_(DATA_SETUP_GEAR_RATIO, clamped.gearRatio());
        f_19804_.m_135381_(DATA_SETUP_REAR_STABILITY, (float) clamped.rearStability());
    }

    public void resetLapSessionState() {
        lapTimerRunning = false;
        lapTimerStartGameTime = 0L;
        lapTimerLastElapsedTicks = 0L;
        lapTimerBestElapsedTicks = 0L;
        currentSectorStartGameTime = 0L;
        // Half of Long.MIN_VALUE makes gameTime minus this value huge but still positive, so the
        // 40-tick debounce always lets the first crossing through. Long.MIN_VALUE itself would
        // overflow that subtraction to a negative number and block it.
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

}
