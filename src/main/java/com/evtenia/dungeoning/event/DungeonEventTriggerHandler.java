/*
 * Turns per-tick contact sets into one-time event firings. ACTIVE_ZONES remembers each player's
 * contact keys from the previous tick. A key is tried only on the tick it first appears, so
 * standing in range does not refire. Once fired, a marker is marked consumed in
 * RuntimeEventMarkerStore and is skipped from then on. fireAt runs the event's poll at the marker,
 * consumes the marker, and may fire nearby unconsumed markers of the same event once, without
 * further chaining. Contact keys are strings built by contactKey and read back by PendingTrigger.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Fires event markers when the player comes within their proximity.
 */
public final class DungeonEventTriggerHandler {

    /**
     * Per player, the contact keys of the last tick. Only non-empty sets are stored.
     */
    private static final Map<UUID, Set<String>> ACTIVE_ZONES = new ConcurrentHashMap<>();

    private DungeonEventTriggerHandler() {
    }

    /**
     * Called every server tick with all markers the player currently contacts.
     */
    public static void tickPlayerContacts(ServerPlayer player, Set<String> contactingKeys) {
        UUID uuid = player.getUUID();
        // A player with no entry has an empty previous set, so every current key counts as newly
        // entered.
        Set<String> previouslyActive = ACTIVE_ZONES.getOrDefault(uuid, Set.of());

        Set<String> nextActive = new HashSet<>();
        for (String key : contactingKeys) {
            nextActive.add(key);
            if (!previouslyActive.contains(key)) {
                tryEnter(player, key);
            }
        }

        // Empty sets are removed rather than stored, so players out of range leave no entry.
        if (nextActive.isEmpty()) {
            ACTIVE_ZONES.remove(uuid);
        } else {
            ACTIVE_ZONES.put(uuid, nextActive);
        }
    }

    public static void clearPlayer(UUID playerId) {
        ACTIVE_ZONES.remove(playerId);
    }

    public static void clearAllActiveZones() {
        ACTIVE_ZONES.clear();
    }

    private static void tryEnter(ServerPlayer player, String contactKey) {
        PendingTrigger pending = PendingTrigger.parse(contactKey);
        if (pending == null) {
            return;
        }

        // fireAt repeats this check. Here it only skips the call early.
        if (RuntimeEventMarkerStore.isConsumed(pending.storeKey())) {
            return;
        }

        fireAt(player, pending.dungeonId(), pending.pos(), pending.eventId(), true);
    }

    public static void fireAt(
        ServerPlayer player,
        String dungeonId,
        BlockPos pos,
        ResourceLocation eventId,
        boolean allowChain) {
        // The consumed key is dungeonId plus packed position, without the event id, so consumption
        // is per marker position.
        String storeKey = dungeonId + "|" + pos.asLong();
        if (RuntimeEventMarkerStore.isConsumed(storeKey)) {
            return;
        }

        DungeonEventDefinition definition = DungeonEventManager.INSTANCE.get(eventId);
        // A missing definition or a missing poll still consumes the marker. The warning is logged
        // once instead of on every tick the player stays in range.
        if (definition == null) {
            EvteNiaDungeoning.LOGGER.warn("No dungeon_event data for id '{}' at {}", eventId, pos);
            RuntimeEventMarkerStore.markConsumed(storeKey);
            return;
        }

        if (EventPollManager.INSTANCE.get(definition.pool()) == null) {
            EvteNiaDungeoning.LOGGER.warn(
                "Dungeon event '{}' references missing event_poll '{}'",
                eventId,
                definition.pool());
            RuntimeEventMarkerStore.markConsumed(storeKey);
            return;
        }

        // The marker is consumed after runPoll even when runPoll ran nothing, for example when the
        // player has no server.
        DungeonEventCommandRunner.runPoll(player, definition.pool(), pos);
        RuntimeEventMarkerStore.markConsumed(storeKey);

        // Chained firings pass false, so a chain reaches only one step: a chained marker never
        // triggers its own neighbors. The default chain proximity of 0 disables chaining.
        if (!allowChain || definition.chainProximity() <= 0.0D) {
            return;
        }

        // With chain proximity 5 the limit is 25. A marker offset by (3, 0, 4) blocks has a
        // squared distance of 25, so it is included.
        double chainSq = definition.chainProximity() * definition.chainProximity();
        // Matches are collected first and fired afterward, so marking markers consumed does not
        // happen while markersWithEvent's result is being walked.
        List<RuntimeEventMarker> chained = new ArrayList<>();

        for (RuntimeEventMarker other : RuntimeEventMarkerStore.markersWithEvent(dungeonId, eventId)) {
            if (other.pos().equals(pos)) {
                continue;
            }
            if (RuntimeEventMarkerStore.isConsumed(other)) {
                continue;
            }
            if (other.pos().distSqr(pos) <= chainSq) {
                chained.add(other);
            }
        }

        for (RuntimeEventMarker other : chained) {
            fireAt(player, other.dungeonId(), other.pos(), other.eventId(), false);
        }
    }

    public static String contactKey(String dungeonId, BlockPos pos, ResourceLocation eventId) {
        // The format is "dungeonId|packedPos|eventId". parse splits on the last two '|', as hand
        // marker dungeon ids ("#hand|<dimension>") hold one themselves.
        return dungeonId + "|" + pos.asLong() + "|" + eventId;
    }

    /**
     * The decoded form of a contact key, used to fire a marker the player has newly entered.
     */
    private record PendingTrigger(String dungeonId, BlockPos pos, ResourceLocation eventId) {

        String storeKey() {
            return dungeonId + "|" + pos.asLong();
        }

        @Nullable
        static PendingTrigger parse(String contactKey) {
            if (contactKey == null || contactKey.isBlank()) {
                return null;
            }
            // The key "#hand|minecraft:overworld|123|evtenia_dungeoning:trap" splits into dungeon
            // id "#hand|minecraft:overworld", position 123 and the event id. A key with one '|' or
            // none gives first < 0 and returns null.
            int second = contactKey.lastIndexOf('|');
            int first = contactKey.lastIndexOf('|', second - 1);
            if (first < 0 || second < 0) {
                return null;
            }

            String dungeonId = contactKey.substring(0, first);
            long posLong;
            try {
                posLong = Long.parseLong(contactKey.substring(first + 1, second));
            } catch (NumberFormatException exception) {
                return null;
            }

            ResourceLocation eventId = ResourceLocation.tryParse(contactKey.substring(second + 1));
            // A blank dungeon id or an unparseable event id makes the key unusable, so it is
            // ignored.
            if (eventId == null || dungeonId.isBlank()) {
                return null;
            }

            return new PendingTrigger(dungeonId, BlockPos.of(posLong), eventId);
        }
    }
}
