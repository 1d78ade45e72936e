/*
 * Tracks generated dungeon instances in the shared dungeon dimension using static maps keyed by
 * instance id, plus each instance's player occupants and a guard for generation in progress.
 * Generation takes the lowest free slot, runs the jigsaw generator at that slot's origin, records
 * the result and rewrites the whole saved data; occupant changes and wipes also rewrite it.
 * Startup runs preloadAll, which reloads packs, restores persisted instances and wipes those whose
 * dungeon id is no longer configured. Teleport preparation finds or creates an instance, by
 * keystone position when one is given, and then readies its spawn.
 */
package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.event.RuntimeEventMarkerStore;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.jigsaw.DungeonJigsawGenerator;
import com.evtenia.dungeoning.jigsaw.DungeonPackLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

public final class DungeonWorldManager {
    /**
     * Instances keyed by instance id; this is what persist writes out and what slot allocation and
     * every lookup scan.
     */
    private static final Map<String, DungeonInstance> INSTANCES = new HashMap<>();
    /**
     * Player UUIDs per instance id; entries can exist without a matching instance because
     * occupants() creates them on demand.
     */
    private static final Map<String, Set<UUID>> OCCUPANTS = new HashMap<>();
    /**
     * Instance ids whose generation is running; only true is ever stored, and the entry is removed
     * in generateNewInstance's finally block.
     */
    private static final Map<String, Boolean> LOADING = new HashMap<>();

    private DungeonWorldManager() {
    }

    /**
     * Resets memory and runtime markers only; saved data and world blocks are left as they are.
     */
    public static void clearCache() {
        INSTANCES.clear();
        OCCUPANTS.clear();
        LOADING.clear();
        RuntimeEventMarkerStore.clearAll();
    }

    /**
     * Replaces in-memory instances and occupants with the saved contents, copying each occupant
     * set into a fresh HashSet; the LOADING guard is not touched.
     */
    public static void loadPersisted(MinecraftServer server) {
        DungeonInstanceSavedData data = DungeonInstanceSavedData.get(server);
        INSTANCES.clear();
        OCCUPANTS.clear();
        for (DungeonInstanceSavedData.StoredInstance stored : data.stored()) {
            DungeonInstance instance = stored.instance();
            INSTANCES.put(instance.instanceId(), instance);
            OCCUPANTS.put(instance.instanceId(), new HashSet<>(stored.occupants()));
        }
        EvteNiaDungeoning.LOGGER.info("Loaded {} persisted dungeon instance(s)", INSTANCES.size());
    }

    /**
     * Rebuilds the full list from INSTANCES on each call and replaces the saved data wholesale, so
     * occupant entries without a live instance are not written; a null server skips writing.
     */
    private static void persist(MinecraftServer server) {
        if (server == null) {
            return;
        }
        List<DungeonInstanceSavedData.StoredInstance> stored = new ArrayList<>();
        for (DungeonInstance instance : INSTANCES.values()) {
            stored.add(new DungeonInstanceSavedData.StoredInstance(
                    instance,
                    new HashSet<>(OCCUPANTS.getOrDefault(instance.instanceId(), Set.of()))
            ));
        }
        DungeonInstanceSavedData.get(server).replaceAll(stored);
    }

    public static void dropCachedDungeonsNotIn(MinecraftServer server, Set<String> activeDungeonIds) {
        // Ids are gathered first because wipeInstance removes from INSTANCES, which would disturb
        // iteration over its values.
        List<String> stale = new ArrayList<>();
        for (DungeonInstance instance : INSTANCES.values()) {
            if (!activeDungeonIds.contains(instance.dungeonId())) {
                stale.add(instance.instanceId());
            }
        }
        for (String instanceId : stale) {
            wipeInstance(server, instanceId);
        }
    }

    /**
     * Collects before discarding so the level's entity iteration is not changed mid-loop; players
     * anywhere in the level are kept, and the count removed is returned.
     */
    public static int clearAllNonPlayerEntities(ServerLevel level) {
        List<Entity> toRemove = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Player)) {
                toRemove.add(entity);
            }
        }
        toRemove.forEach(Entity::discard);
        return toRemove.size();
    }

    /**
     * Same rule as above, limited to entities inside the instance's box.
     */
    public static int clearNonPlayerEntities(ServerLevel level, DungeonInstance region) {
        AABB box = region.aabb();
        List<Entity> toRemove = level.getEntitiesOfClass(Entity.class, box, entity -> !(entity instanceof Player));
        toRemove.forEach(Entity::discard);
        return toRemove.size();
    }

    /**
     * Tries an exact instance id first, then falls back to the first instance whose dungeon id
     * matches; with several instances of one dungeon, which one comes back depends on HashMap
     * order.
     */
    public static DungeonInstance getInstance(String dungeonOrInstanceId) {
        if (dungeonOrInstanceId == null) {
            return null;
        }
        DungeonInstance exact = INSTANCES.get(dungeonOrInstanceId);
        if (exact != null) {
            return exact;
        }
        for (DungeonInstance instance : INSTANCES.values()) {
            if (dungeonOrInstanceId.equals(instance.dungeonId())) {
                return instance;
            }
        }
        return null;
    }

    public static DungeonInstance getInstanceById(String instanceId) {
        return instanceId == null ? null : INSTANCES.get(instanceId);
    }

    public static List<DungeonInstance> instancesForDungeon(String dungeonId) {
        List<DungeonInstance> result = new ArrayList<>();
        for (DungeonInstance instance : INSTANCES.values()) {
            if (instance.dungeonId().equals(dungeonId)) {
                result.add(instance);
            }
        }
        return result;
    }

    public static Collection<DungeonInstance> allInstances() {
        return Collections.unmodifiableCollection(INSTANCES.values());
    }

    public static boolean hasInstance(String dungeonOrInstanceId) {
        return getInstance(dungeonOrInstanceId) != null;
    }

    /**
     * Unlike hasInstance, this accepts only an exact instance id, never a dungeon id.
     */
    public static boolean hasLiveInstance(String instanceId) {
        return instanceId != null && INSTANCES.containsKey(instanceId);
    }

    public static DungeonInstance getInstanceForKeystone(ResourceKey<Level> dimension, BlockPos keystonePos) {
        if (dimension == null || keystonePos == null) {
            return null;
        }
        // Dimensions are compared by location string because that is the form stored in
        // keystoneDimensionId; instances without a keystone never match.
        String dimId = dimension.location().toString();
        for (DungeonInstance instance : INSTANCES.values()) {
            if (instance.hasKeystone() && dimId.equals(instance.keystoneDimensionId())
                    && keystonePos.equals(instance.keystonePos())) {
                return instance;
            }
        }
        return null;
    }

    public static Set<UUID> occupants(String instanceId) {
        // Returns the live set, creating and storing an empty one when absent; changes made
        // through it are saved only on the next call that persists.
        return OCCUPANTS.computeIfAbsent(instanceId, id -> new HashSet<>());
    }

    public static void addOccupant(MinecraftServer server, String instanceId, UUID playerId) {
        // Saved data is rewritten after every single addition.
        occupants(instanceId).add(playerId);
        persist(server);
    }

    public static void removeOccupant(MinecraftServer server, String instanceId, UUID playerId) {
        // An unknown instance id creates no set here, but saved data is still rewritten.
        Set<UUID> set = OCCUPANTS.get(instanceId);
        if (set != null) {
            set.remove(playerId);
        }
        persist(server);
    }

    public static boolean hasOccupants(String instanceId) {
        Set<UUID> set = OCCUPANTS.get(instanceId);
        return set != null && !set.isEmpty();
    }

    public static int allocateSlot() {
        Set<Integer> used = new HashSet<>();
        for (DungeonInstance instance : INSTANCES.values()) {
            used.add(instance.slot());
        }
        // Lowest slot index not taken by a live instance
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    public static DungeonInstance ensureGeneratedForPortal(
            MinecraftServer server,
            DungeonDefinition definition,
            ServerLevel keystoneLevel,
            BlockPos keystonePos
    ) {
        // Reusing the instance tied to this keystone keeps one portal mapped to one instance.
        DungeonInstance existing = getInstanceForKeystone(keystoneLevel.dimension(), keystonePos);
        if (existing != null) {
            return existing;
        }
        return generateNewInstance(server, definition, keystoneLevel.dimension().location().toString(), keystonePos);
    }

    public static boolean ensureGenerated(ServerLevel level, DungeonDefinition definition) {
        // Generates only when no instance of this dungeon exists; the empty dimension id marks the
        // new instance as having no keystone.
        if (!instancesForDungeon(definition.id()).isEmpty()) {
            return true;
        }
        return generateNewInstance(level.getServer(), definition, "", BlockPos.ZERO) != null;
    }

    public static DungeonInstance generateNewInstance(
            MinecraftServer server,
            DungeonDefinition definition,
            String keystoneDimensionId,
            BlockPos keystonePos
    ) {
        ServerLevel level = getDungeonLevel(server);
        if (level == null) {
            EvteNiaDungeoning.LOGGER.error("Dungeon dimension not available: {}",
                    DungeonDimensions.DUNGEONS_DIMENSION_ID);
            return null;
        }

        // The slot is claimed only when the instance enters INSTANCES, so a second call during
        // generation computes the same slot and id and is turned away by the LOADING check.
        int slot = allocateSlot();
        String instanceId = DungeonDimensions.instanceId(definition.id(), slot);
        // Skip if this instance is already being generated
        if (Boolean.TRUE.equals(LOADING.get(instanceId))) {
            return null;
        }

        LOADING.put(instanceId, true);
        try {
            BlockPos origin = DungeonDimensions.slotOrigin(slot);
            DungeonJigsawGenerator.GenerationResult result = DungeonJigsawGenerator.generate(
                    level,
                    definition,
                    origin,
                    instanceId
            );
            if (!result.success()) {
                EvteNiaDungeoning.LOGGER.error(
                        "Failed to generate dungeon '{}' instance '{}': {}",
                        definition.id(),
                        instanceId,
                        result.failureReason()
                );
                return null;
            }

            DungeonInstance raw = result.instance();
            // Keystone presence depends on the dimension id alone, so keystonePos must be non-null
            // whenever that id is non-empty; keyless instances store an empty id and 0, 0, 0.
            boolean hasKeystone = keystoneDimensionId != null && !keystoneDimensionId.isEmpty();
            // Rebuilds the generator's instance with this manager's dungeon id, slot, origin and
            // keystone data, keeping the generated box, spawn, seed and placed uniques.
            DungeonInstance instance = new DungeonInstance(
                    definition.id(),
                    instanceId,
                    slot,
                    origin,
                    raw.boundingBox(),
                    raw.spawn(),
                    raw.seed(),
                    raw.placedUniques(),
                    hasKeystone ? keystoneDimensionId : "",
                    hasKeystone ? keystonePos.getX() : 0,
                    hasKeystone ? keystonePos.getY() : 0,
                    hasKeystone ? keystonePos.getZ() : 0
            );
            INSTANCES.put(instanceId, instance);
            // A fresh empty occupant set replaces any set left under this id by earlier
            // occupants() calls.
            OCCUPANTS.put(instanceId, new HashSet<>());
            persist(server);
            return instance;
        } catch (RuntimeException exception) {
            EvteNiaDungeoning.LOGGER.error(
                    "Failed to generate dungeon '{}' instance '{}'",
                    definition.id(),
                    instanceId,
                    exception
            );
            return null;
        } finally {
            // Clearing the guard on every exit path, failures included, lets a later attempt retry
            // the same id.
            LOADING.remove(instanceId);
        }
    }

    public static ServerLevel getDungeonLevel(MinecraftServer server) {
        return server.getLevel(DungeonDimensions.DUNGEONS_LEVEL);
    }

    public static boolean preparePlayerTeleport(MinecraftServer server, DungeonDefinition definition) {
        // Without keystone data this reuses any instance of the dungeon or creates a keyless one.
        return preparePlayerTeleport(server, definition, null, null);
    }

    public static boolean preparePlayerTeleport(
            MinecraftServer server,
            DungeonDefinition definition,
            ServerLevel keystoneLevel,
            BlockPos keystonePos
    ) {
        ServerLevel level = getDungeonLevel(server);
        if (level == null) {
            EvteNiaDungeoning.LOGGER.error("Dungeon dimension not available: {}",
                    DungeonDimensions.DUNGEONS_DIMENSION_ID);
            return false;
        }

        DungeonInstance instance;
        // Both keystone arguments are needed for the portal path; otherwise any instance of the
        // dungeon is reused, or a keyless one is generated.
        if (keystoneLevel != null && keystonePos != null) {
            instance = ensureGeneratedForPortal(server, definition, keystoneLevel, keystonePos);
        } else {
            instance = getInstance(definition.id());
            if (instance == null) {
                instance = generateNewInstance(server, definition, "", BlockPos.ZERO);
            }
        }
        if (instance == null) {
            return false;
        }
        // Only reached with an instance in hand, so the destination is prepared in the dungeon
        // level at that instance.
        DungeonSpawnHelper.prepareTeleportDestination(level, instance);
        return true;
    }

    public static boolean prepareDungeon(MinecraftServer server, DungeonDefinition definition) {
        // Same as the keyless teleport preparation.
        return preparePlayerTeleport(server, definition);
    }

    public static void wipeInstance(MinecraftServer server, String instanceId) {
        // Memory state and markers are dropped even with a null server or unknown id; blocks and
        // entities are cleared only when both level and instance exist, entities before blocks.
        ServerLevel level = server == null ? null : getDungeonLevel(server);
        DungeonInstance instance = INSTANCES.remove(instanceId);
        OCCUPANTS.remove(instanceId);
        RuntimeEventMarkerStore.clearDungeon(instanceId);
        if (level != null && instance != null) {
            clearNonPlayerEntities(level, instance);
            DungeonJigsawGenerator.wipeBounds(level, instance.boundingBox());
            EvteNiaDungeoning.LOGGER.info("Wiped dungeon instance '{}' region {}", instanceId, instance.boundingBox());
        }
        persist(server);
    }

    public static void wipeDungeon(MinecraftServer server, DungeonDefinition definition) {
        ServerLevel level = getDungeonLevel(server);
        if (level == null) {
            return;
        }

        // Any tracked instances are wiped one by one, and the placement-volume fallback below is
        // skipped.
        List<DungeonInstance> instances = instancesForDungeon(definition.id());
        if (!instances.isEmpty()) {
            for (DungeonInstance instance : List.copyOf(instances)) {
                wipeInstance(server, instance.instanceId());
            }
            return;
        }

        // No tracked instances: clear the full-height volume around the configured placement origin
        RuntimeEventMarkerStore.clearDungeon(definition.id());
        // Adds a 64-block margin past the jigsaw reach; for example, maxDistanceFromCenter 128
        // gives radius 192, a box 385 blocks wide on X and Z spanning the whole build height.
        int radius = definition.jigsaw().maxDistanceFromCenter() + 64;
        BlockPos origin = definition.placementOrigin();
        BoundingBox box = new BoundingBox(
                origin.getX() - radius,
                level.getMinBuildHeight(),
                origin.getZ() - radius,
                origin.getX() + radius,
                level.getMaxBuildHeight() - 1,
                origin.getZ() + radius
        );
        DungeonJigsawGenerator.wipeBounds(level, box);
        // INSTANCES is unchanged on this path, so this only rewrites the same saved contents.
        persist(server);
        EvteNiaDungeoning.LOGGER.info("Wiped dungeon '{}' placement volume {}", definition.id(), box);
    }

    public static void resetAll(MinecraftServer server) {
        // Iterates a copy because wipeInstance removes entries; afterwards INSTANCES is empty, so
        // each wipeDungeon below takes the placement-volume path.
        for (DungeonInstance instance : List.copyOf(INSTANCES.values())) {
            wipeInstance(server, instance.instanceId());
        }
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            wipeDungeon(server, definition);
        }
    }

    public static void preloadAll(MinecraftServer server) {
        // Packs are reloaded before persisted instances are restored, and the restore must come
        // before the stale check so INSTANCES is filled.
        DungeonPackLoader.reload(server);
        loadPersisted(server);
        Set<String> activeIds = new HashSet<>();
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            activeIds.add(definition.id());
        }
        // Instances of dungeons no longer configured are wiped from the world and from saved data.
        dropCachedDungeonsNotIn(server, activeIds);
        EvteNiaDungeoning.LOGGER.info("Warmed jigsaw packs for {} dungeon(s); {} live instance(s)",
                DungeonConfigLoader.get().dungeons().size(), INSTANCES.size());
    }
}
