// Plain stand-in of the host's API for this mod: Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.entity.PartEntity;
import net.minecraft.world.phys.AABB;

/**
 * A world: blocks in a map (air elsewhere) between build heights -64 and 320, entities by id
 * (with their Forge parts), game time and weather. Base of the server's and the client's level.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    /** True for the client's copy of a level. */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    /** Section key -> 16x16x16 block states (null = air), only for sections that hold a block. */
    private final Map<Long, Section> sections = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Integer, Entity> parts = new HashMap<>();
    private long gameTime;
    private boolean raining;
    private boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    protected Level(boolean isClientSide) {
        this(OVERWORLD, isClientSide);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    // ── Height ───────────────────────────────────────────────────────────────

    public int m_141937_() {
        return MIN_Y;
    }

    public int m_151558_() {
        return MIN_Y + HEIGHT;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    // ── Blocks ───────────────────────────────────────────────────────────────

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            return Blocks.AIR.m_49966_();
        }
        Section section = sections.get(sectionKey(x >> 4, y >> 4, z >> 4));
        BlockState state = section == null ? null : section.states[index(x, y, z)];
        return state == null ? Blocks.AIR.m_49966_() : state;
    }

    /** Puts a block (air removes one); false outside the build height. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (isOutsideBuildHeight(y)) {
            return false;
        }
        long key = sectionKey(x >> 4, y >> 4, z >> 4);
        boolean air = state == null || state.m_60795_();
        Section section = sections.get(key);
        if (section == null) {
            if (air) {
                return true;
            }
            section = new Section();
            sections.put(key, section);
        }
        int index = index(x, y, z);
        if (section.states[index] != null) {
            section.nonAir--;
        }
        section.states[index] = air ? null : state;
        if (!air) {
            section.nonAir++;
        }
        if (section.nonAir == 0) {
            sections.remove(key);
        }
        return true;
    }

    /** True when the 16x16x16 section at these section coordinates holds no block. */
    public boolean sectionIsEmpty(int sectionX, int sectionY, int sectionZ) {
        return !sections.containsKey(sectionKey(sectionX, sectionY, sectionZ));
    }

    /** True when some state in the section (air included, if any is left) passes the test. */
    public boolean sectionHas(int sectionX, int sectionY, int sectionZ, Predicate<BlockState> test) {
        Section section = sections.get(sectionKey(sectionX, sectionY, sectionZ));
        if (section == null) {
            return test.test(Blocks.AIR.m_49966_());
        }
        if (section.nonAir < section.states.length && test.test(Blocks.AIR.m_49966_())) {
            return true;
        }
        for (BlockState state : section.states) {
            if (state != null && test.test(state)) {
                return true;
            }
        }
        return false;
    }

    /** Every block that is not air, by position (what a save holds of the level's chunks). */
    public Map<BlockPos, BlockState> blocks() {
        Map<BlockPos, BlockState> found = new LinkedHashMap<>();
        sections.forEach((key, section) -> {
            // the section's corner, unpacked from sectionKey's three signed fields
            int x = (int) (key >> 42) << 4;
            int z = (int) (key << 22 >> 42) << 4;
            int y = (int) (key << 44 >> 44) << 4;
            for (int i = 0; i < section.states.length; i++) {
                if (section.states[i] != null) {
                    found.put(new BlockPos(x + (i & 15), y + (i >> 8), z + (i >> 4 & 15)), section.states[i]);
                }
            }
        });
        return found;
    }

    private static long sectionKey(int sectionX, int sectionY, int sectionZ) {
        return ((long) sectionX & 0x3FFFFFL) << 42 | ((long) sectionZ & 0x3FFFFFL) << 20 | (sectionY & 0xFFFFFL);
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    private static final class Section {
        final BlockState[] states = new BlockState[4096];
        int nonAir;
    }

    // ── Time and weather ─────────────────────────────────────────────────────

    public long m_46467_() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** One tick of game time. */
    public void advanceTime() {
        gameTime++;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Rain falls on a position when it rains and no block is at or above it. */
    public boolean m_46758_(BlockPos pos) {
        if (!raining) {
            return false;
        }
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        for (int y = Math.max(pos.m_123342_(), m_141937_()); y < m_151558_(); y++) {
            if (sectionIsEmpty(x >> 4, y >> 4, z >> 4)) {
                y |= 15;
                continue;
            }
            if (!getBlockState(x, y, z).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    // ── Entities ─────────────────────────────────────────────────────────────

    /** Adds an entity (and its Forge parts); false when it is removed or its id is taken. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_19879_())) {
            return false;
        }
        entities.put(entity.m_19879_(), entity);
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                parts.put(part.m_19879_(), part);
            }
        }
        return true;
    }

    /** Takes an entity (and its parts) out of the level. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_(), entity) && entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                parts.remove(part.m_19879_());
            }
        }
    }

    /** The entity or entity part with this id, null when there is none or it was removed. */
    public Entity m_6815_(int id) {
        Entity entity = entities.get(id);
        if (entity == null) {
            entity = parts.get(id);
        }
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** A snapshot of every entity, in the order they were added (parts not included). */
    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    /** Entities and parts of a class whose box touches the area and that pass the test. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        collect(entities.values(), type, area, test, found);
        collect(parts.values(), type, area, test, found);
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> true);
    }

    private static <T extends Entity> void collect(Iterable<Entity> from, Class<T> type, AABB area,
                                                   Predicate<? super T> test, List<T> into) {
        for (Entity entity : from) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().intersects(area)) {
                T typed = type.cast(entity);
                if (test.test(typed)) {
                    into.add(typed);
                }
            }
        }
    }

    /**
     * One tick of every entity: each saves its old position, then ticks; passengers tick after
     * their vehicle and are then positioned by it. Removed entities leave the level afterwards.
     */
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.m_213877_() && entity.m_20202_() == null) {
                entity.setOldPosAndRot();
                entity.m_8119_();
                tickPassengers(entity);
            }
        }
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.m_213877_()) {
                removeEntity(entity);
            }
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : new ArrayList<>(vehicle.m_20197_())) {
            if (passenger.m_213877_() || passenger.m_20202_() != vehicle) {
                continue;
            }
            passenger.setOldPosAndRot();
            passenger.m_8119_();
            if (passenger.m_20202_() == vehicle) {
                vehicle.positionRider(passenger);
            }
            tickPassengers(passenger);
        }
    }

    // ── Effects ──────────────────────────────────────────────────────────────

    /** Spawns a particle where it is drawn; nothing on a level that is not drawn. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z,
                        double speedX, double speedY, double speedZ) {
    }

    /** Plays a sound to the players who hear it; nothing on a level without listeners. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound,
                        SoundSource source, float volume, float pitch) {
    }
}
