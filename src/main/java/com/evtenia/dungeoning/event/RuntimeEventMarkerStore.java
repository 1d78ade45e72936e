package com.evtenia.dungeoning.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side registry of runtime-event markers per dungeon, plus a separate
 * "consume" set recording which marker blocks have already fired.
 *
 * <p>Consume keys are prefixed with their dungeon id, so clearing one dungeon
 * does not affect another.
 */
public final class RuntimeEventMarkerStore {

    /**
     * The outer key is the dungeon id and the inner key the packed BlockPos, so a dungeon holds at
     * most one marker per block.
     */
    private static final Map<String, Map<Long, RuntimeEventMarker>> MARKERS_BY_DUNGEON = new HashMap<>();
    /**
     * Kept apart from the markers: unregistering a marker leaves its consume key in place, and
     * clearAllConsume keeps all markers.
     */
    private static final Set<String> CONSUMED = new HashSet<>();

    private RuntimeEventMarkerStore() {}

    public static void register(RuntimeEventMarker marker) {
        // Registering again at the same position replaces the earlier marker, whatever its event
        // id.
        MARKERS_BY_DUNGEON
                .computeIfAbsent(marker.dungeonId(), k -> new HashMap<>())
                .put(marker.pos().asLong(), marker);
    }

    public static void register(String dungeonId, BlockPos pos, ResourceLocation eventId) {
        // immutable() keeps later changes to a mutable position passed by the caller out of the
        // stored marker.
        register(new RuntimeEventMarker(dungeonId, pos.immutable(), eventId));
    }

    /**
     * Remove any marker that was previously registered at {@code pos} for {@code dungeonId}.
     * No-op if no entry exists.
     */
    public static void unregister(String dungeonId, BlockPos pos) {
        Map<Long, RuntimeEventMarker> map = MARKERS_BY_DUNGEON.get(dungeonId);
        if (map == null) return;
        map.remove(pos.asLong());
        // Empty inner maps are dropped, so a dungeon with no markers has no entry.
        if (map.isEmpty()) MARKERS_BY_DUNGEON.remove(dungeonId);
    }

    public static Collection<RuntimeEventMarker> markersForDungeon(String dungeonId) {
        Map<Long, RuntimeEventMarker> map = MARKERS_BY_DUNGEON.get(dungeonId);
        if (map == null || map.isEmpty()) return List.of();
        // Read-only live view. Later register and unregister calls show through it, and changing
        // the map while iterating the view fails.
        return Collections.unmodifiableCollection(map.values());
    }

    public static List<RuntimeEventMarker> markersWithEvent(String dungeonId, ResourceLocation eventId) {
        // Returns a new list that callers may change freely.
        List<RuntimeEventMarker> out = new ArrayList<>();
        for (RuntimeEventMarker m : markersForDungeon(dungeonId)) {
            if (m.eventId().equals(eventId)) out.add(m);
        }
        return out;
    }

    public static boolean isConsumed(String consumeKey) {
        return CONSUMED.contains(consumeKey);
    }

    public static boolean isConsumed(RuntimeEventMarker marker) {
        return isConsumed(marker.consumeKey());
    }

    public static void markConsumed(String consumeKey) {
        CONSUMED.add(consumeKey);
    }

    public static void markConsumed(RuntimeEventMarker marker) {
        markConsumed(marker.consumeKey());
    }

    /** Wipe consume keys for a single dungeon. */
    public static void clearConsumeForDungeon(String dungeonId) {
        String prefix = dungeonId + "|";
        CONSUMED.removeIf(key -> key.startsWith(prefix));
    }

    /** Remove all markers and consume keys for a single dungeon. */
    public static void clearDungeon(String dungeonId) {
        MARKERS_BY_DUNGEON.remove(dungeonId);
        clearConsumeForDungeon(dungeonId);
    }

    /** Clear all markers and consume keys. */
    public static void clearAll() {
        MARKERS_BY_DUNGEON.clear();
        CONSUMED.clear();
    }

    /** Forget all consumed keys but keep markers. */
    public static void clearAllConsume() {
        CONSUMED.clear();
    }

    @Nullable
    public static RuntimeEventMarker get(String dungeonId, BlockPos pos) {
        Map<Long, RuntimeEventMarker> map = MARKERS_BY_DUNGEON.get(dungeonId);
        if (map == null) return null;
        return map.get(pos.asLong());
    }
}
