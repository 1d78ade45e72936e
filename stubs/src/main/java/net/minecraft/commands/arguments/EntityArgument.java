// Stand-in for Minecraft's EntityArgument: the single-player argument (a player name, @s or @p), with name suggestions.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS =
            new SimpleCommandExceptionType(Component.translatable("argument.player.toomany"));
    private static final DynamicCommandExceptionType UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(type -> Component.translatable("argument.entity.selector.unknown", type));

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Unlike the game, this stub reads only the letter after '@', so @r and bracketed filters
        // such as @p[...] are rejected or left unread.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            if (type == 'a' || type == 'e') {
                reader.setCursor(start);
                throw TOO_MANY_PLAYERS.createWithContext(reader);
            }
            if (type != 's' && type != 'p') {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader, "@" + type);
            }
            return new EntitySelector(null, type);
        }
        // A player UUID is read here as a plain name and then matches no player, whereas the game
        // accepts UUIDs.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw NO_PLAYERS_FOUND.createWithContext(reader);
        }
        return new EntitySelector(name, 'n');
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>(List.of("@p", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            options.addAll(provider.getOnlinePlayerNames());
        }
        return SharedSuggestionProvider.suggest(options, builder);
    }
}
