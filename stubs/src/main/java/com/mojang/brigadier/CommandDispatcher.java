// Stand-in for Brigadier's CommandDispatcher: registered literals, parsed and run against a source.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new LinkedHashMap<>();

    /** Adds (or replaces) the literal command. */
    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    /**
     * Parses the input (without the leading slash) and runs the matching literal's command.
     * Literals take no arguments here, so trailing words are refused.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.strip();
        int space = trimmed.indexOf(' ');
        String word = space < 0 ? trimmed : trimmed.substring(0, space);
        LiteralArgumentBuilder<S> literal = literals.get(word);
        if (literal == null || literal.getCommand() == null) throw new CommandSyntaxException("Unknown command");
        if (space >= 0) throw new CommandSyntaxException("Incorrect argument for command");
        return literal.getCommand().run(new CommandContext<>(source));
    }
}
