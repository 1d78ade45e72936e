package com.evtenia.dungeoning.api.event;

import com.evtenia.dungeoning.completion.ExtractSource;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Fired after players have been extracted from a completed dungeon. Not cancellable: it fires
 * after extraction, so listeners can react but cannot undo it.
 */
public class DungeonCompletedEvent extends Event {

    private final String dungeonId;
    private final List<ServerPlayer> extractedPlayers;
    private final ExtractSource source;

    public DungeonCompletedEvent(String dungeonId, List<ServerPlayer> extractedPlayers, ExtractSource source) {
        this.dungeonId = dungeonId;
        // An immutable copy, so later changes to the caller's list do not reach listeners and
        // listeners cannot change it. List.copyOf throws on a null list or null elements.
        this.extractedPlayers = List.copyOf(extractedPlayers);
        this.source = source;
    }

    public String getDungeonId() {
        return dungeonId;
    }

    public List<ServerPlayer> getExtractedPlayers() {
        return extractedPlayers;
    }

    public ExtractSource getSource() {
        return source;
    }
}
