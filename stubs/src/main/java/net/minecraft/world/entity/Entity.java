// Plain stand-in of the host's API for this mod: Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

/**
 * Something in a level: position (and the previous tick's position), rotation, motion, a box from
 * its dimensions, synced data, riding, removal and saving. {@link #m_6478_} moves the box against
 * the collision shapes of the level's blocks.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Gap kept when clipping a move against a block box. */
    private static final double COLLISION_EPSILON = 1.0E-7;

    /** Synced values (entityData). */
    protected final SynchedEntityData f_19804_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();

    /** Position at the start of the tick (xo, yo, zo). */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** Yaw at the start of the tick (yRotO). */
    public float f_19859_;
    /** Pitch at the start of the tick (xRotO). */
    public float f_19860_;
    /** The last move was stopped on X or Z (horizontalCollision). */
    public boolean f_19862_;
    /** The last move was stopped on Y (verticalCollision). */
    public boolean f_19863_;
    /** Motion was changed from outside and should be sent to clients (hasImpulse). */
    public boolean f_19812_;

    public boolean noPhysics;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private EntityDimensions dimensions;
    private AABB bb;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    private boolean removed;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    private Component customName;
    private double walkDist;
    private int nextStepDist = 1;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.getDimensions() : EntityDimensions.m_20395_(0.6F, 1.8F);
        this.bb = dimensions.makeBoundingBox(0.0, 0.0, 0.0);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    // ── Identity ──────────────────────────────────────────────────────────────

    public EntityType<?> getType() {
        return type;
    }

    /** level() */
    public Level m_9236_() {
        return level;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** Lets a client copy take the server entity's id. */
    public void setId(int id) {
        this.id = id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return f_19804_;
    }

    /** Called when a synced value changes (on set, or when values arrive from the server). */
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    /** getCustomName, or null. */
    @Nullable
    public Component m_7770_() {
        return customName;
    }

    /** getServer: the server of the entity's server level, null on a client level. */
    @Nullable
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    /** Forge's extra data kept with the entity and saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Forge: whether {@link #getParts()} gives the entity's parts. */
    public boolean isMultipartEntity() {
        return false;
    }

    /** Forge: the entity's parts, or null. */
    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    /** Forge: riders of this entity sit. */
    public boolean shouldRiderSit() {
        return true;
    }

    public int getPermissionLevel() {
        return 0;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    /** sendSystemMessage; only players keep the messages. */
    public void m_213846_(Component message) {}

    // ── Position, rotation, motion ────────────────────────────────────────────

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** blockPosition: the block containing the position. */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** setPos: moves the entity and its box. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.makeBoundingBox(x, y, z);
    }

    /** moveTo: position and rotation, also as this tick's previous values. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        setOldPosAndRot();
    }

    /** Copies the position and rotation into the previous-tick fields (done before each tick). */
    public void setOldPosAndRot() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot; non-finite values are ignored. */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    /** setXRot; non-finite values are ignored. */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public void setRot(float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** setYBodyRot; only living entities keep it. */
    public void m_5618_(float yBodyRot) {}

    /** setYHeadRot; only living entities keep it. */
    public void m_5616_(float yHeadRot) {}

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /** push: adds to the motion. */
    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = deltaMovement.add(x, y, z);
        this.f_19812_ = true;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** distanceToSqr to a point */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr to another entity's position */
    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** distanceToSqr to a point */
    public double m_20238_(Vec3 point) {
        return m_20275_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    // ── Size ──────────────────────────────────────────────────────────────────

    /** getBoundingBox */
    public AABB m_20191_() {
        return bb;
    }

    /** getDimensions for a pose: the type's size unless overridden. */
    public EntityDimensions m_6972_(Pose pose) {
        return type != null ? type.getDimensions() : dimensions;
    }

    /** refreshDimensions: takes the size for the current pose and rebuilds the box. */
    public void m_6210_() {
        EntityDimensions fresh = m_6972_(pose);
        if (fresh != null) {
            dimensions = fresh;
            bb = fresh.makeBoundingBox(x, y, z);
        }
    }

    // ── Movement ──────────────────────────────────────────────────────────────

    /**
     * move: moves the box by the motion as far as block collision shapes allow (Y first, then the
     * larger horizontal axis), sets the collision and on-ground flags, stops the motion on a
     * blocked axis, and calls stepOn of the block below while on the ground.
     */
    public void m_6478_(MoverType type, Vec3 motion) {
        if (noPhysics) {
            m_6034_(x + motion.f_82479_, y + motion.f_82480_, z + motion.f_82481_);
            f_19862_ = false;
            f_19863_ = false;
            onGround = false;
            return;
        }
        Vec3 allowed = collide(motion);
        if (allowed.lengthSqr() > 1.0E-14) {
            m_6034_(x + allowed.f_82479_, y + allowed.f_82480_, z + allowed.f_82481_);
        }
        boolean blockedX = !closeTo(motion.f_82479_, allowed.f_82479_);
        boolean blockedZ = !closeTo(motion.f_82481_, allowed.f_82481_);
        f_19862_ = blockedX || blockedZ;
        f_19863_ = motion.f_82480_ != allowed.f_82480_;
        onGround = f_19863_ && motion.f_82480_ < 0.0;
        if (f_19862_ || f_19863_) {
            Vec3 d = deltaMovement;
            m_20334_(blockedX ? 0.0 : d.f_82479_, f_19863_ ? 0.0 : d.f_82480_, blockedZ ? 0.0 : d.f_82481_);
        }
        if (onGround && level != null) {
            BlockPos below = getOnPos();
            BlockState state = level.m_8055_(below);
            if (!state.m_60795_()) {
                walkDist += allowed.m_165924_();
                if (walkDist >= nextStepDist) {
                    nextStepDist = (int) walkDist + 1;
                    m_7355_(below, state);
                }
                state.m_60734_().m_141947_(level, below, state, this);
            }
        }
    }

    /** The block the entity stands on (just below its feet). */
    public BlockPos getOnPos() {
        return BlockPos.m_274561_(x, y - 0.2, z);
    }

    private static boolean closeTo(double a, double b) {
        return Math.abs(a - b) < 1.0E-5;
    }

    /** The part of the motion the level's blocks let the box travel. */
    private Vec3 collide(Vec3 motion) {
        double dx = motion.f_82479_;
        double dy = motion.f_82480_;
        double dz = motion.f_82481_;
        if (level == null || (dx == 0.0 && dy == 0.0 && dz == 0.0)) {
            return motion;
        }
        AABB box = bb;
        List<AABB> obstacles = blockCollisionBoxes(box.expandTowards(dx, dy, dz));
        if (obstacles.isEmpty()) {
            return motion;
        }
        if (dy != 0.0) {
            for (AABB o : obstacles) {
                dy = clipY(o, box, dy);
            }
            box = box.move(0.0, dy, 0.0);
        }
        boolean xFirst = Math.abs(dx) >= Math.abs(dz);
        if (xFirst && dx != 0.0) {
            for (AABB o : obstacles) {
                dx = clipX(o, box, dx);
            }
            box = box.move(dx, 0.0, 0.0);
        }
        if (dz != 0.0) {
            for (AABB o : obstacles) {
                dz = clipZ(o, box, dz);
            }
            box = box.move(0.0, 0.0, dz);
        }
        if (!xFirst && dx != 0.0) {
            for (AABB o : obstacles) {
                dx = clipX(o, box, dx);
            }
        }
        return new Vec3(dx, dy, dz);
    }

    /** World-space collision boxes of the non-air blocks touching the region. */
    private List<AABB> blockCollisionBoxes(AABB region) {
        List<AABB> result = new ArrayList<>();
        int minX = (int) Math.floor(region.f_82288_ - COLLISION_EPSILON);
        int maxX = (int) Math.floor(region.f_82291_ + COLLISION_EPSILON);
        // One block lower so shapes taller than a block reach in from below.
        int minY = (int) Math.floor(region.f_82289_ - COLLISION_EPSILON) - 1;
        int maxY = (int) Math.floor(region.f_82292_ + COLLISION_EPSILON);
        int minZ = (int) Math.floor(region.f_82290_ - COLLISION_EPSILON);
        int maxZ = (int) Math.floor(region.f_82293_ + COLLISION_EPSILON);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    pos.m_122178_(bx, by, bz);
                    BlockState state = level.m_8055_(pos);
                    if (state == null || state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (shape == null || shape.m_83281_()) {
                        continue;
                    }
                    for (AABB local : shape.m_83299_()) {
                        AABB world = local.move(bx, by, bz);
                        if (world.intersects(region)) {
                            result.add(world);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static double clipX(AABB o, AABB box, double dx) {
        if (box.f_82292_ <= o.f_82289_ || box.f_82289_ >= o.f_82292_
                || box.f_82293_ <= o.f_82290_ || box.f_82290_ >= o.f_82293_) {
            return dx;
        }
        if (dx > 0.0 && box.f_82291_ <= o.f_82288_ + COLLISION_EPSILON) {
            return Math.min(dx, o.f_82288_ - box.f_82291_);
        }
        if (dx < 0.0 && box.f_82288_ >= o.f_82291_ - COLLISION_EPSILON) {
            return Math.max(dx, o.f_82291_ - box.f_82288_);
        }
        return dx;
    }

    private static double clipY(AABB o, AABB box, double dy) {
        if (box.f_82291_ <= o.f_82288_ || box.f_82288_ >= o.f_82291_
                || box.f_82293_ <= o.f_82290_ || box.f_82290_ >= o.f_82293_) {
            return dy;
        }
        if (dy > 0.0 && box.f_82292_ <= o.f_82289_ + COLLISION_EPSILON) {
            return Math.min(dy, o.f_82289_ - box.f_82292_);
        }
        if (dy < 0.0 && box.f_82289_ >= o.f_82292_ - COLLISION_EPSILON) {
            return Math.max(dy, o.f_82292_ - box.f_82289_);
        }
        return dy;
    }

    private static double clipZ(AABB o, AABB box, double dz) {
        if (box.f_82291_ <= o.f_82288_ || box.f_82288_ >= o.f_82291_
                || box.f_82292_ <= o.f_82289_ || box.f_82289_ >= o.f_82292_) {
            return dz;
        }
        if (dz > 0.0 && box.f_82293_ <= o.f_82290_ + COLLISION_EPSILON) {
            return Math.min(dz, o.f_82290_ - box.f_82293_);
        }
        if (dz < 0.0 && box.f_82290_ >= o.f_82293_ - COLLISION_EPSILON) {
            return Math.max(dz, o.f_82293_ - box.f_82290_);
        }
        return dz;
    }

    /** playStepSound; plain entities make none. */
    protected void m_7355_(BlockPos pos, BlockState state) {}

    /** playSound at the entity's position for everyone near. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.m_6263_((Player) null, x, y, z, sound, getSoundSource(), volume, pitch);
        }
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // ── Ticking and client interpolation ──────────────────────────────────────

    /** tick: leaves a removed vehicle. */
    public void m_8119_() {
        if (vehicle != null && vehicle.m_213877_()) {
            stopRiding();
        }
    }

    /** isControlledByLocalInstance: the controlling passenger decides, else the server side does. */
    public boolean m_6109_() {
        LivingEntity controller = m_6688_();
        return controller != null ? controller.m_6109_() : isEffectiveAi();
    }

    public boolean isEffectiveAi() {
        return level != null && !level.f_46443_;
    }

    /** syncPacketPositionCodec: no packet carries positions here. */
    public void m_217006_(double x, double y, double z) {
    }

    /** lerpTo: plain entities jump straight to the target. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        setRot(yRot, xRot);
    }

    /** lerpMotion: takes the motion sent by the server. */
    public void m_6001_(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    // ── Synced data and saving ────────────────────────────────────────────────

    /** defineSynchedData: the subclass defines its synced values here. */
    protected abstract void m_8097_();

    /** readAdditionalSaveData */
    protected abstract void m_7378_(CompoundTag compound);

    /** addAdditionalSaveData */
    protected abstract void m_7380_(CompoundTag compound);

    /** shouldBeSaved */
    public boolean m_142391_() {
        return !removed && !isPassenger();
    }

    /** Writes position, motion, rotation, id data and the subclass's own data into the tag. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128347_("PosX", x);
        tag.m_128347_("PosY", y);
        tag.m_128347_("PosZ", z);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128379_("OnGround", onGround);
        tag.m_128356_("UUIDMost", uuid.getMostSignificantBits());
        tag.m_128356_("UUIDLeast", uuid.getLeastSignificantBits());
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.copy());
        }
        m_7380_(tag);
        return tag;
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(CompoundTag tag) {
        m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        setRot(tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        setOldPosAndRot();
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128441_("UUIDMost") && tag.m_128441_("UUIDLeast")) {
            uuid = new UUID(tag.m_128454_("UUIDMost"), tag.m_128454_("UUIDLeast"));
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").copy();
        }
        m_7378_(tag);
    }

    // ── Interaction, damage, collision rules ──────────────────────────────────

    /** interact: nothing happens by default. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** canBeCollidedWith */
    public boolean m_5829_() {
        return false;
    }

    /** canCollideWith: the other must be collidable and not ride the same vehicle. */
    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !isPassengerOfSameVehicle(other);
    }

    /** is: identity (parts widen it to their parent). */
    public boolean m_7306_(Entity other) {
        return this == other;
    }

    /** damageSources */
    public DamageSources m_269291_() {
        return DamageSources.INSTANCE;
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        return removed || invulnerable;
    }

    // ── Removal ───────────────────────────────────────────────────────────────

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** discard: marks the entity removed and lets go of riders and vehicle. */
    public void m_146870_() {
        m_20153_();
        stopRiding();
        removed = true;
    }

    // ── Riding ────────────────────────────────────────────────────────────────

    /** Places a passenger's position. */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == null || vehicle == this.vehicle) {
            return false;
        }
        for (Entity v = vehicle; v != null; v = v.vehicle) {
            if (v == this) {
                return false;
            }
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** Leaves the vehicle, if any. */
    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.vehicle != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        passengers.add(passenger);
    }

    /** removePassenger */
    protected void m_20351_(Entity passenger) {
        if (passenger.vehicle == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        passengers.remove(passenger);
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding();
        }
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return Collections.unmodifiableList(new ArrayList<>(passengers));
    }

    /** getFirstPassenger, or null. */
    @Nullable
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** getControllingPassenger: none by default. */
    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    /** hasPassenger */
    public boolean m_20363_(Entity entity) {
        return passengers.contains(entity);
    }

    /** getVehicle, or null. */
    @Nullable
    public Entity m_20202_() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    /** Places one passenger with {@link #m_19956_}, moving it with setPos. */
    public void positionRider(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    /** positionRider: on top of the vehicle at the riding offsets. */
    protected void m_19956_(Entity passenger, MoveFunction moveFunction) {
        if (!m_20363_(passenger)) {
            return;
        }
        double py = y + m_6048_() + passenger.m_6049_();
        moveFunction.m_20372_(passenger, x, py, z);
    }

    /** onPassengerTurned */
    public void m_7340_(Entity passenger) {}

    /** getPassengersRidingOffset: height of the seat above the vehicle's position. */
    public double m_6048_() {
        return dimensions.height * 0.75;
    }

    /** getMyRidingOffset: how far the rider sits below the seat height. */
    public double m_6049_() {
        return 0.0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
