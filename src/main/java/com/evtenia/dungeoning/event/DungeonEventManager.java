/*
 * Keeps dungeon event definitions keyed by an id taken from each JSON file's path under
 * dungeon_event. The map is filled either through the reload pipeline, via apply, or by
 * reloadFromManager, which reads the files itself. Both paths go through replaceEvents. It parses
 * every file into a fresh map and then swaps the field to it, so readers see either the whole old
 * set or the whole new set. reloadAll refreshes events first and then event polls. A file that
 * fails to read or validate is logged and left out, while the rest still load.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * Loads all dungeon event definitions from
 * {@code data/<namespace>/dungeon_event/&lt;path&gt;.json}.
 *
 * <p>Each event's id is derived from the file location
 * ({@code &lt;namespace&gt;:&lt;path&gt;}) and cannot be changed in the file.</p>
 */
public final class DungeonEventManager extends SimpleJsonResourceReloadListener {

    public static final String DIRECTORY = "dungeon_event";
    /**
     * The same Gson instance serves the superclass's loading and the direct reads in
     * reloadFromManager.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * A single shared instance, created eagerly. The constructor is private, so this is the only
     * one.
     */
    public static final DungeonEventManager INSTANCE = new DungeonEventManager();

    /**
     * Starts empty, so get returns null for every id until the first load.
     */
    private Map<ResourceLocation, DungeonEventDefinition> events = Map.of();

    private DungeonEventManager() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
        replaceEvents(objects);
    }

    /**
     * Loads all event JSONs under {@code data/*&#47;dungeon_event/} regardless of namespace.
     */
    public void reloadFromManager(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> objects = new HashMap<>();
        String prefix = DIRECTORY + "/";

        // Listed locations keep the directory and extension. For example
        // "mymod:dungeon_event/traps/spike.json" becomes the id "mymod:traps/spike", and
        // subdirectories stay part of the path.
        resourceManager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).forEach((fileLoc, resource) -> {
            String path = fileLoc.getPath();
            if (!path.startsWith(prefix) || !path.endsWith(".json")) {
                return;
            }
            String relative = path.substring(prefix.length(), path.length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(fileLoc.getNamespace(), relative);

            // try-with-resources closes the stream. A read or parse error skips only this file.
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource.open(), StandardCharsets.UTF_8))) {
                objects.put(id, GSON.fromJson(reader, JsonElement.class));
            } catch (Exception exception) {
                EvteNiaDungeoning.LOGGER.error("Failed to read dungeon event '{}'", fileLoc, exception);
            }
        });

        replaceEvents(objects);
    }

    private void replaceEvents(Map<ResourceLocation, JsonElement> objects) {
        Map<ResourceLocation, DungeonEventDefinition> parsed = new HashMap<>();

        // Each file is validated on its own. A rejected file simply adds nothing to the new map.
        objects.forEach((fileId, json) -> loadFile(fileId, json, parsed));

        // Assigned only after the new map is complete, so lookups during parsing still see the
        // previous definitions.
        events = Collections.unmodifiableMap(parsed);
        EvteNiaDungeoning.LOGGER.info("Loaded {} dungeon event(s)", events.size());
    }

    private static void loadFile(ResourceLocation fileId, JsonElement json, Map<ResourceLocation, DungeonEventDefinition> parsed) {
        // Arrays, primitives and null content are all rejected, with a log.
        if (json == null || !json.isJsonObject()) {
            EvteNiaDungeoning.LOGGER.error("Dungeon event '{}' must be a JSON object", fileId);
            return;
        }

        JsonObject root = json.getAsJsonObject();
        ResourceLocation id = fileId;

        // A declared id never becomes the key. If it is unparseable the whole file is rejected. If
        // it is valid but different, only a warning is logged. A non-primitive id is ignored.
        if (root.has("id") && root.get("id").isJsonPrimitive()) {
            ResourceLocation override = ResourceLocation.tryParse(root.get("id").getAsString());
            if (override == null) {
                EvteNiaDungeoning.LOGGER.error("Dungeon event '{}' has invalid id override", fileId);
                return;
            }
            if (!override.equals(fileId)) {
                EvteNiaDungeoning.LOGGER.warn(
                    "Dungeon event file '{}' declares id '{}' — using file path id '{}'",
                    fileId,
                    override,
                    fileId);
            }
        }

        // The pool value must be a primitive. Numbers and booleans pass this check and are read as
        // their string form.
        if (!root.has("pool") || !root.get("pool").isJsonPrimitive()) {
            EvteNiaDungeoning.LOGGER.error("Dungeon event '{}' is missing required 'pool'", fileId);
            return;
        }

        // A bare pool path takes the event file's namespace, so pool "loot" in a mymod file
        // becomes "mymod:loot". An invalid pool becomes "<namespace>:missing".
        ResourceLocation pool = DungeonEventDefinition.normalizePool(
            fileId.getNamespace(),
            root.get("pool").getAsString());

        // Absent or non-primitive values fall back to the defaults; a primitive that is no number
        // rejects the file.
        double proximity;
        double chainProximity;
        try {
            proximity = root.has("proximity") && root.get("proximity").isJsonPrimitive()
                ? root.get("proximity").getAsDouble()
                : DungeonEventDefinition.DEFAULT_PROXIMITY;

            chainProximity = root.has("chain_proximity") && root.get("chain_proximity").isJsonPrimitive()
                ? root.get("chain_proximity").getAsDouble()
                : DungeonEventDefinition.DEFAULT_CHAIN_PROXIMITY;
        } catch (NumberFormatException exception) {
            EvteNiaDungeoning.LOGGER.error("Dungeon event '{}' has a non-numeric proximity", fileId);
            return;
        }

        // Negative values fall back to the defaults. Proximity -1 becomes 2.0, and chain proximity
        // -3 becomes 0.0, which turns chaining off.
        if (proximity < 0.0D) {
            proximity = DungeonEventDefinition.DEFAULT_PROXIMITY;
        }
        if (chainProximity < 0.0D) {
            chainProximity = DungeonEventDefinition.DEFAULT_CHAIN_PROXIMITY;
        }

        DungeonEventDefinition definition = new DungeonEventDefinition(id, pool, proximity, chainProximity);
        if (parsed.containsKey(id)) {
            EvteNiaDungeoning.LOGGER.warn("Duplicate dungeon event id '{}', overwriting", id);
        }
        parsed.put(id, definition);
    }

    @Nullable
    public DungeonEventDefinition get(ResourceLocation id) {
        // Returns null for an unknown id and before the first load.
        return events.get(id);
    }

    public Map<ResourceLocation, DungeonEventDefinition> getAll() {
        // Returns the unmodifiable map itself, so callers cannot change it.
        return events;
    }

    /**
     * Events load before polls. Firing needs both, since it looks up the event and then its pool.
     */
    public static void reloadAll(ResourceManager resourceManager) {
        INSTANCE.reloadFromManager(resourceManager);
        EventPollManager.INSTANCE.reloadFromManager(resourceManager);
    }
}
