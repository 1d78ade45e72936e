// Stand-in for Minecraft's SharedSuggestionProvider: suggestion helpers and the player names a source can see.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Only getOnlinePlayerNames is abstract in this stub, unlike the game's interface, which also asks
 * each source for team names, sounds, registry lookups and more.
 */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** True when the typed text starts the candidate or one of its parts after '_', ':', '/' or '.'. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; i >= 0; i = indexOfSeparator(candidate, i)) {
            if (candidate.startsWith(typed, i)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfSeparator(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '_' || c == ':' || c == '/' || c == '.') {
                return i + 1;
            }
        }
        return -1;
    }
}
