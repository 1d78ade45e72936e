/*
 * Event holding one completion request: the dungeon id, an optional triggering player and the
 * request source. Its fields are final and set only in the constructor.
 */
package com.evtenia.dungeoning.api.event;

import com.evtenia.dungeoning.completion.ExtractSource;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Fired for a dungeon completion request. Cancellable, so listeners can veto a completion request
 * before it is processed.
 */
public class DungeonCompletionRequestEvent extends Event implements ICancellableEvent {

    private final String dungeonId;
    /**
     * Null when the request has no player, as when DungeonCompletionAPI.complete is called with a
     * null triggerer.
     */
    @Nullable
    private final ServerPlayer triggerer;
    private final ExtractSource source;

    public DungeonCompletionRequestEvent(String dungeonId, @Nullable ServerPlayer triggerer, ExtractSource source) {
        this.dungeonId = dungeonId;
        this.triggerer = triggerer;
        this.source = source;
    }

    public String getDungeonId() {
        return dungeonId;
    }

    @Nullable
    public ServerPlayer getTriggerer() {
        return triggerer;
    }

    public ExtractSource getSource() {
        return source;
    }
}
