/* Stand-in for Brigadier's ParseResults: the typed command and the source that typed it. */
package com.mojang.brigadier;

public class ParseResults<S> {
    private final S source;
    private final String command;

    public ParseResults(S source, String command) {
        this.source = source;
        this.command = command;
    }

    public Context getContext() { return new Context(); }
    public Reader getReader() { return new Reader(); }

    public final class Context {
        public S getSource() { return source; }
    }

    public final class Reader {
        public String getString() { return command; }
    }
}
