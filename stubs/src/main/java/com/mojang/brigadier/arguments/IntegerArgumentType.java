// Stand-in for Brigadier's IntegerArgumentType: an integer within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * Both out-of-range cases share this one error type here, unlike Brigadier, which throws its
     * built-in integerTooLow or integerTooHigh types.
     */
    private static final DynamicCommandExceptionType OUT_OF_RANGE = new DynamicCommandExceptionType(message -> new LiteralMessage(String.valueOf(message)));
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw OUT_OF_RANGE.createWithContext(reader, value < minimum
                    ? "Integer must not be less than " + minimum + ", found " + value
                    : "Integer must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
