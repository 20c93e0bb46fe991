/* Stand-in for NeoForge's CommandEvent: posted before a typed command runs. */
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's, not cancellable; parse results cannot be replaced.
 */
public class CommandEvent extends Event {
    private final ParseResults<CommandSourceStack> parseResults;

    public CommandEvent(ParseResults<CommandSourceStack> parseResults) { this.parseResults = parseResults; }

    public ParseResults<CommandSourceStack> getParseResults() { return parseResults; }
}
