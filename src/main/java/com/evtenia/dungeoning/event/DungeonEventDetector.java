/*
 * On each server tick after a player updates, collects keys for the event markers whose event
 * proximity reaches the player. The markers come from three places: the player's active session
 * instance; when the player is in a dungeon dimension, every other dungeon instance whose bounds
 * contain the player; and the hand-placed markers of the player's current dimension. The key set
 * goes to DungeonEventTriggerHandler, which fires only the markers newly entered, and logout
 * clears that handler's state for the player. Hand markers are stored in RuntimeEventMarkerStore
 * under a synthetic dungeon id built from the dimension.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.dungeon.DungeonRegistry;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks which dungeon markers are within proximity of the player's position each server tick.
 */
public final class DungeonEventDetector {

    private DungeonEventDetector() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled. Other entities that raise the event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide) {
            return;
        }

        // A set, so a marker reached through two of the three sources counts once.
        Set<String> contacting = new HashSet<>();
        Vec3 playerPos = player.position();

        String sessionInstance = resolveSessionInstance(player);
        // The session instance is checked whatever the dimension and without a bounds test.
        if (sessionInstance != null) {
            collectContacts(contacting, sessionInstance, playerPos);
        }

        if (DungeonRegistry.isDungeonDimension(player.level().dimension())) {
            for (DungeonInstance instance : DungeonWorldManager.allInstances()) {
                // The session instance was already collected above, so it is skipped here.
                if (sessionInstance != null && sessionInstance.equals(instance.instanceId())) {
                    continue;
                }
                // The bounds test limits the marker scan to instances the player is actually
                // inside.
                if (!instance.aabb().contains(playerPos)) {
                    continue;
                }
                collectContacts(contacting, instance.instanceId(), playerPos);
            }
        }

        // Hand markers are checked in every dimension, not only dungeon dimensions.
        String handId = handDungeonId(player.serverLevel());
        collectContacts(contacting, handId, playerPos);

        // The set is passed even when empty. The handler then forgets the player's previous
        // contacts, so a marker left behind can be entered again.
        DungeonEventTriggerHandler.tickPlayerContacts(player, contacting);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        DungeonEventTriggerHandler.clearPlayer(event.getEntity().getUUID());
    }

    private static void collectContacts(Set<String> contacting, String dungeonId, Vec3 playerPos) {
        for (RuntimeEventMarker marker : RuntimeEventMarkerStore.markersForDungeon(dungeonId)) {
            // Consumed markers can no longer contact the player.
            if (RuntimeEventMarkerStore.isConsumed(marker)) {
                continue;
            }
            DungeonEventDefinition definition = DungeonEventManager.INSTANCE.get(marker.eventId());
            // A marker whose event id has no loaded definition never counts as contact, because
            // its proximity is unknown.
            if (definition == null) {
                continue;
            }
            double proximity = definition.proximity();
            // Squared distances are compared to the block center. With the default proximity 2.0
            // the limit is 4. An offset of (1.5, 0, 1.5) gives 4.5, so that player is not in
            // contact.
            double distSq = playerPos.distanceToSqr(Vec3.atCenterOf(marker.pos()));
            if (distSq <= proximity * proximity) {
                contacting.add(DungeonEventTriggerHandler.contactKey(dungeonId, marker.pos(), marker.eventId()));
            }
        }
    }

    private static String resolveSessionInstance(ServerPlayer player) {
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        // With no active session this source is skipped through the null check in onPlayerTick.
        if (!data.hasActiveSession()) {
            return null;
        }
        return data.resolvedInstanceId();
    }

    public static String handDungeonId(ServerLevel level) {
        // For example "#hand|minecraft:overworld". The id itself holds a '|', which contact key
        // parsing allows for.
        return "#hand|" + level.dimension().location();
    }

    public static void registerHandMarker(ServerLevel level, BlockPos pos, ResourceLocation eventId) {
        // A null event id is ignored, so no hand marker is stored without an event.
        if (eventId == null) {
            return;
        }
        RuntimeEventMarkerStore.register(handDungeonId(level), pos, eventId);
    }

    /**
     * Removal goes by position alone, so whatever event the marker held at that position is
     * dropped.
     */
    public static void unregisterHandMarker(ServerLevel level, BlockPos pos) {
        String dungeonId = handDungeonId(level);
        RuntimeEventMarkerStore.unregister(dungeonId, pos);
    }
}
