/*
 * Holds weighted command sets and picks one per roll, with chance proportional to weight. The
 * constructor drops sets with a non-positive weight or no commands and sums the weights that
 * remain. fromSets returns null when no valid set is left.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Weighted collection of command strings for one reward roll.
 */
public final class EventPoll {

    private final List<EventPollSet> sets;
    private final int totalWeight;

    public EventPoll(List<EventPollSet> sets) {
        List<EventPollSet> valid = new ArrayList<>();
        int total = 0;
        for (EventPollSet set : sets) {
            if (set.weight() <= 0) {
                EvteNiaDungeoning.LOGGER.warn("Skipping event poll set with non-positive weight {}", set.weight());
                continue;
            }
            if (set.commands() == null || set.commands().isEmpty()) {
                EvteNiaDungeoning.LOGGER.warn("Skipping event poll set with empty commands (weight {})", set.weight());
                continue;
            }
            valid.add(set);
            total += set.weight();
        }
        // Only the filtered sets are kept, so every stored set has a positive weight and at least
        // one command.
        this.sets = Collections.unmodifiableList(valid);
        this.totalWeight = total;
    }

    public List<EventPollSet> sets() {
        return sets;
    }

    public int totalWeight() {
        return totalWeight;
    }

    public boolean isEmpty() {
        return sets.isEmpty() || totalWeight <= 0;
    }

    /**
     * Returns the chosen set's own command list, or an empty list when the poll has no usable set.
     */
    public List<String> pickCommands(RandomSource random) {
        if (isEmpty()) {
            return List.of();
        }

        // With weights 3 and 1 the total is 4. Rolls 0 to 2 pick the first set and roll 3 picks
        // the second.
        int roll = random.nextInt(totalWeight);
        int cumulative = 0;
        for (EventPollSet set : sets) {
            cumulative += set.weight();
            if (roll < cumulative) {
                return set.commands();
            }
        }
        return sets.get(sets.size() - 1).commands();
    }

    @Nullable
    public static EventPoll fromSets(List<EventPollSet> sets) {
        EventPoll poll = new EventPoll(sets);
        // Callers get null instead of a poll that could only ever return empty lists.
        return poll.isEmpty() ? null : poll;
    }
}
