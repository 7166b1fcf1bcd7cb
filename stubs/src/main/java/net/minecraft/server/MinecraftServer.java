// Plain stand-in of the host's API for this mod: MinecraftServer.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

/**
 * The integrated server: its levels (the first one added is the overworld), the player list, the
 * command dispatcher, a task queue and the tick. Messages sent to the console are kept.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleMessages = new ArrayList<>();
    private boolean stopped;

    /** Plain hook for the host: adds a level; the first one added is the overworld. */
    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** The overworld. */
    public ServerLevel m_129783_() {
        if (levels.isEmpty()) {
            throw new IllegalStateException("The server has no level");
        }
        return levels.get(0);
    }

    /** Every level. */
    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableList(new ArrayList<>(levels));
    }

    /** The level of that dimension, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        for (ServerLevel level : levels) {
            if (level.m_46472_().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** Plain: the command dispatcher's owner. */
    public Commands getCommands() {
        return commands;
    }

    /** Plain hook for the host: posts {@link RegisterCommandsEvent} with this server's dispatcher. */
    public void registerCommands() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Plain: a command source for the console (permission level 4). */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forConsole(this);
    }

    /** Plain: a message to the console; kept and logged. */
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        LOGGER.info("[console] {}", message.getString());
    }

    /** Plain: every message the console received, oldest first. */
    public List<Component> getConsoleMessages() {
        return Collections.unmodifiableList(consoleMessages);
    }

    /** Plain hook for the host: work that arrives with a packet waits for the next run of the queue. */
    public void queue(Runnable task) {
        tasks.add(task);
    }

    /**
     * One server tick: runs the work that arrived since the last tick (the client's packets), posts
     * ServerTickEvent START, advances each level's time and ticks its entities, posts END, then runs
     * the queued work.
     */
    public void tick() {
        if (stopped) {
            throw new IllegalStateException("The server has stopped");
        }
        runQueuedWork();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : new ArrayList<>(levels)) {
            level.advanceTime();
            level.tickEntities();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runQueuedWork();
    }

    /** Runs the work queued so far (work it queues in turn waits for the next call). */
    public void runQueuedWork() {
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    /** Plain hook for the host: stops the server and posts {@link ServerStoppedEvent}. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        tasks.clear();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    public boolean isStopped() {
        return stopped;
    }
}
