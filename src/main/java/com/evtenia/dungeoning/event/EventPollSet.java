/*
 * Describes one weighted group of commands and the codec that reads it from a group's JSON object.
 */
package com.evtenia.dungeoning.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * One weighted command group parsed from a {@link EventPollManager} JSON file.
 */
public record EventPollSet(int weight, List<String> commands) {

    /**
     * fieldOf makes both weight and commands required; a missing field or a non-string command
     * fails the parse, and the manager then skips that group.
     */
    public static final Codec<EventPollSet> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.fieldOf("weight").forGetter(EventPollSet::weight),
                    Codec.STRING.listOf().fieldOf("commands").forGetter(EventPollSet::commands)
            ).apply(instance, EventPollSet::new)
    );
}
