/*
 * Loads weighted command groups from JSON data files under the event_poll directory and hands out
 * random command picks by file id. Two entry points feed the same rebuild: the reload listener's
 * apply, which receives JSON already read and keyed relative to the directory, and
 * reloadFromManager, which lists and reads the files itself. Both pass an id-to-JSON map to
 * replacePolls, which parses each top-level entry through EventPollSet.CODEC, builds one EventPoll
 * per file and swaps in a new unmodifiable map. get and pickCommands read whichever map was last
 * swapped in, so files that fail to parse simply have no entry.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory registry of all weighted command groups loaded from
 * {@code data/<namespace>/event_poll/<path>.json}.
 *
 * <p>Each file may define multiple command groups. Each group contains a
 * {@code weight} and a list of commands. For example:
 *
 * <pre>
 * {
 *   "common": {
 *     "weight": 90,
 *     "commands": ["effect give @a minecraft:regeneration 30 0"]
 *   },
 *   "rare": {
 *     "weight": 10,
 *     "commands": [
 *       "give @p minecraft:diamond 3",
 *       "effect give @a minecraft:absorption 300 1"
 *     ]
 *   }
 * }
 * </pre>
 *
 * <p>Each file becomes one EventPoll keyed by the file's id; commands are picked
 * from it through {@link #pickCommands}.
 */
public final class EventPollManager extends SimpleJsonResourceReloadListener {

    /**
     * Passed to the superclass as the scan root and reused as the path prefix in
     * reloadFromManager, so a file's id is its path below this directory without ".json".
     */
    public static final String DIRECTORY = "event_poll";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final EventPollManager INSTANCE = new EventPollManager();

    /**
     * Starts as an empty immutable map, so lookups before the first load give null or an empty
     * pick. It is replaced as a whole, never changed in place.
     */
    private Map<ResourceLocation, EventPoll> polls = Map.of();

    private EventPollManager() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        replacePolls(objects);
    }

    /**
     * Rebuilds from the full resource manager.
     */
    public void reloadFromManager(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> objects = new HashMap<>();
        String prefix = DIRECTORY + "/";
        // Example: the namespace "mymod" with the path "event_poll/boss/rare.json" becomes the id
        // mymod:boss/rare. The prefix check below skips anything not under "event_poll/".
        resourceManager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json"))
                .forEach((fileLoc, resource) -> {
                    String path = fileLoc.getPath();
                    if (!path.startsWith(prefix) || !path.endsWith(".json")) return;
                    String relative = path.substring(prefix.length(),
                            path.length() - ".json".length());
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(fileLoc.getNamespace(), relative);
                    // Read or parse errors are caught per file, so one broken file is logged and
                    // left out without stopping the rest.
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(resource.open(), StandardCharsets.UTF_8))) {
                        // Gson returns null for an empty file; loadFile's null check then rejects
                        // it.
                        objects.put(id, GSON.fromJson(reader, JsonElement.class));
                    } catch (Exception e) {
                        EvteNiaDungeoning.LOGGER.error("Failed to read event poll '{}'", fileLoc, e);
                    }
                });
        replacePolls(objects);
    }

    private void replacePolls(Map<ResourceLocation, JsonElement> objects) {
        // The new map is filled separately, so readers keep the previous polls until the single
        // assignment below.
        Map<ResourceLocation, EventPoll> parsed = new HashMap<>();
        objects.forEach((fileId, json) -> loadFile(fileId, json, parsed));

        polls = Collections.unmodifiableMap(parsed);
        EvteNiaDungeoning.LOGGER.info("Loaded {} event poll(s)", polls.size());
    }

    private static void loadFile(ResourceLocation fileId,
                                 JsonElement json,
                                 Map<ResourceLocation, EventPoll> parsed) {
        // A root that is not a JSON object drops the whole file.
        if (json == null || !json.isJsonObject()) {
            EvteNiaDungeoning.LOGGER.error("Event poll '{}' must be a JSON object", fileId);
            return;
        }

        JsonObject root = json.getAsJsonObject();
        List<EventPollSet> sets = new ArrayList<>();
        // Each top-level key names one group; the key appears only in log messages and is not
        // stored.
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                EvteNiaDungeoning.LOGGER.error(
                        "Event poll set '{}' in '{}' must be a JSON object", entry.getKey(), fileId);
                continue;
            }

            // Parse errors are logged, and a group is added only when the codec yields a result.
            EventPollSet.CODEC.parse(JsonOps.INSTANCE, entry.getValue())
                    .resultOrPartial(error -> EvteNiaDungeoning.LOGGER.error(
                            "Failed to parse event poll set '{}' in '{}': {}",
                            entry.getKey(), fileId, error))
                    .ifPresent(sets::add);
        }

        // EventPoll.fromSets returning null means the file has no usable group and gets no entry.
        EventPoll poll = EventPoll.fromSets(sets);
        if (poll == null) {
            EvteNiaDungeoning.LOGGER.error(
                    "Event poll '{}' has no valid weighted command sets", fileId);
            return;
        }

        if (parsed.containsKey(fileId)) {
            EvteNiaDungeoning.LOGGER.warn("Duplicate event poll id '{}', overwriting", fileId);
        }
        parsed.put(fileId, poll);
    }

    @Nullable
    public EventPoll get(ResourceLocation id) {
        return polls.get(id);
    }

    /**
     * Resolve the EventPoll for {@code id} and expand one weighted chance into concrete
     * commands. Missing ids are logged and return an empty list.
     */
    public List<String> pickCommands(ResourceLocation id, RandomSource random) {
        // An unknown id is logged and yields an empty list instead of null, so callers can always
        // iterate the result.
        EventPoll poll = polls.get(id);
        if (poll == null) {
            EvteNiaDungeoning.LOGGER.warn("No event_poll data for id '{}'", id);
            return List.of();
        }

        List<String> commands = poll.pickCommands(random);

        // An empty pick is still returned, but it is logged so a data file that produces no
        // commands stands out.
        if (commands.isEmpty()) {
            EvteNiaDungeoning.LOGGER.warn("Event poll '{}' produced an empty command list", id);
        }
        return commands;
    }
}
