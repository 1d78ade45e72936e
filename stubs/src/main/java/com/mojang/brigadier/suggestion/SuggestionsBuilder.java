// Stand-in for Brigadier's SuggestionsBuilder: gathers completions for the word that starts at `start`.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final String inputLowerCase;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, String inputLowerCase, int start) {
        this.input = input;
        this.inputLowerCase = inputLowerCase;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return inputLowerCase.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) {
            result.add(new Suggestion(new StringRange(start, input.length()), text));
        }
        return this;
    }

    public Suggestions build() {
        // In this stub, completions keep the order they were added in; Brigadier's build sorts
        // them case-insensitively and gives its shared empty result when none were added.
        return result.isEmpty() ? new Suggestions(StringRange.at(start), List.of())
                : new Suggestions(new StringRange(start, input.length()), result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
