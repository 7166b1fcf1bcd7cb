// Plain stand-in of the host's API for this mod: EntityType.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/** A kind of entity: its factory and size. */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /** Players are made by the host, not by a factory. */
    public static final EntityType<Player> PLAYER =
            Builder.<Player>createNothing(MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("player");

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final String name;

    public EntityType(EntityFactory<T> factory, EntityDimensions dimensions, String name) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.name = name;
    }

    /** Creates a new entity of this type on the level (null when the type has no factory). */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** The entity as T when it is of this type, else null. */
    @Override
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity != null && entity.getType() == this ? (T) entity : null;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** The name given to {@link Builder#m_20712_(String)}. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "EntityType[" + name + "]";
    }

    /** Makes an entity of a type on a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    /** Collects the settings of a new type. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** of(factory, category) */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null);
        }

        /** sized(width, height) */
        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange (chunks) */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        /** updateInterval (ticks) */
        public Builder<T> m_20717_(int interval) {
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, dimensions, name);
        }
    }
}
