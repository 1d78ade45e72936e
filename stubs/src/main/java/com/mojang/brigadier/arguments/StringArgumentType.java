// Stand-in for Brigadier's StringArgumentType: a single word, or a word/quoted phrase.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringArgumentType implements ArgumentType<String> {
    private static final SimpleCommandExceptionType EXPECTED = new SimpleCommandExceptionType(new LiteralMessage("Expected string"));
    private final boolean quotable;

    private StringArgumentType(boolean quotable) {
        this.quotable = quotable;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        boolean quoted = quotable && reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'');
        String value = quoted ? reader.readQuotedString() : reader.readUnquotedString();
        // An empty unquoted word throws "Expected string" in this stub, whereas Brigadier's
        // StringArgumentType returns the empty string.
        if (!quoted && value.isEmpty()) {
            throw EXPECTED.createWithContext(reader);
        }
        return value;
    }
}
