// Stand-in for Brigadier's Suggestions: the completions offered for one position of a command line.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = List.copyOf(suggestions);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /** Joins the suggestions of several nodes, keeping their order and dropping repeats. */
    public static Suggestions merge(String command, List<Suggestions> input) {
        // In this stub, the command text is ignored and the order is kept; Brigadier's merge
        // widens each suggestion to the joint range and sorts them case-insensitively.
        Set<Suggestion> all = new LinkedHashSet<>();
        StringRange range = null;
        for (Suggestions suggestions : input) {
            if (suggestions.isEmpty()) {
                continue;
            }
            all.addAll(suggestions.getList());
            range = range == null ? suggestions.getRange() : StringRange.encompassing(range, suggestions.getRange());
        }
        return range == null ? EMPTY : new Suggestions(range, new ArrayList<>(all));
    }
}
