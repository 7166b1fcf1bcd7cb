// Plain stand-in of the host's API for this mod: ServerLevel.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/** The server's level of one dimension. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /**
     * Sets the weather. The stand-in keeps the weather until it is set again, so the clear and
     * rain durations do not run out.
     */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        setWeather(raining, thundering);
    }

    /** Adds to {@code out} every entity of the tested kind that passes the predicate. */
    public <T extends Entity> void m_260813_(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate,
                                             List<? super T> out) {
        for (Entity entity : getAllEntities()) {
            T typed = entity.m_213877_() ? null : test.tryCast(entity);
            if (typed != null && predicate.test(typed)) {
                out.add(typed);
            }
        }
    }

    /** Sends particles to the players in this level; returns how many players were sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double spreadX, double spreadY, double spreadZ, double speed) {
        int players = 0;
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer && !entity.m_213877_()) {
                players++;
            }
        }
        return players;
    }
}
