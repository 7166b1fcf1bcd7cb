// Plain stand-in of the host's API for this mod: CommandContext (Brigadier).
package com.mojang.brigadier.context;

/** The source and the input of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;

    public CommandContext(S source, String input) {
        this.source = source;
        this.input = input;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }
}
