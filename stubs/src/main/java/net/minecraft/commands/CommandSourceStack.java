// Plain stand-in of the host's API for this mod: CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who runs a command: a player (whose own permission level decides) or the console (level 4).
 * Replies go to the player's messages or to the server console.
 */
public class CommandSourceStack {
    /** The permission level of the console. */
    public static final int CONSOLE_PERMISSION_LEVEL = 4;

    private final MinecraftServer server;
    private final ServerPlayer player;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Plain: the source of a command a player runs. */
    public static CommandSourceStack forPlayer(MinecraftServer server, ServerPlayer player) {
        return new CommandSourceStack(server, player);
    }

    /** Plain: the source of a command the console runs. */
    public static CommandSourceStack forConsole(MinecraftServer server) {
        return new CommandSourceStack(server, null);
    }

    /** Whether the source has at least that permission level. */
    public boolean m_6761_(int level) {
        return player != null ? player.m_20310_(level) : level <= CONSOLE_PERMISSION_LEVEL;
    }

    /**
     * The player running the command.
     *
     * @throws CommandSyntaxException when the console runs it
     */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /** Reports a failure to the source. */
    public void m_81352_(Component message) {
        deliver(message);
    }

    /** Reports success to the source; the message is built only now. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        deliver(message.get());
    }

    private void deliver(Component message) {
        if (player != null) {
            player.m_213846_(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}
