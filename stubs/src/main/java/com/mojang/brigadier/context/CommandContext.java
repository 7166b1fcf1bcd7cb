// Plain stand-in of the host's API for this mod: CommandContext (Brigadier).
package com.mojang.brigadier.context;

/** The source of one command run. */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
