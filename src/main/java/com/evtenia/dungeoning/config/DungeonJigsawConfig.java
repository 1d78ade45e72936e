/*
 * Holds a dungeon's jigsaw generation settings and parses them from its jigsaw object. Defaults
 * and clamps keep size and distance at least 1 and both depth ratios between 0 and 1.
 * uniqueMinDepth and uniqueMaxDepth turn the ratios into an integer depth range scaled by size.
 */
package com.evtenia.dungeoning.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Jigsaw generation settings for a dungeon. */
public record DungeonJigsawConfig(
        ResourceLocation startPool,
        ResourceLocation startJigsawName,
        int size,
        int maxDistanceFromCenter,
        ResourceLocation fallbackPool,
        Map<ResourceLocation, ResourceLocation> targetFallbacks,
        List<ResourceLocation> uniqueTemplates,
        double uniqueDepthMinRatio,
        double uniqueDepthMaxRatio
) {
    public static final double DEFAULT_UNIQUE_DEPTH_MIN_RATIO = 0.75D;
    public static final double DEFAULT_UNIQUE_DEPTH_MAX_RATIO = 0.90D;
    public static final int DEFAULT_SIZE = 7;
    public static final int DEFAULT_MAX_DISTANCE = 116;

    /**
     * Floors size times the min ratio, so size 7 with 0.75 gives 5.
     */
    public int uniqueMinDepth() {
        return Math.max(0, (int) Math.floor(size * uniqueDepthMinRatio));
    }

    /**
     * Never goes below the min depth. Size 7 with 0.90 gives 6, while a max ratio below the min
     * ratio collapses the range to the min depth.
     */
    public int uniqueMaxDepth() {
        return Math.max(uniqueMinDepth(), (int) Math.floor(size * uniqueDepthMaxRatio));
    }

    public static DungeonJigsawConfig fromJson(JsonObject json) {
        // start_pool and start_jigsaw_name are the only required keys; everything else has a
        // default.
        if (json == null || !json.has("start_pool") || !json.has("start_jigsaw_name")) {
            throw new IllegalArgumentException("jigsaw requires start_pool and start_jigsaw_name");
        }
        ResourceLocation startPool = ResourceLocation.parse(json.get("start_pool").getAsString());
        ResourceLocation startJigsawName = ResourceLocation.parse(json.get("start_jigsaw_name").getAsString());
        int size = json.has("size") ? json.get("size").getAsInt() : DEFAULT_SIZE;
        int maxDistance = json.has("max_distance_from_center") ? json.get("max_distance_from_center").getAsInt() : DEFAULT_MAX_DISTANCE;
        ResourceLocation fallbackPool = json.has("fallback_pool")
                ? ResourceLocation.parse(json.get("fallback_pool").getAsString())
                : ResourceLocation.withDefaultNamespace("empty");

        // LinkedHashMap keeps the JSON key order. Each key and value must parse as a resource
        // location, and the map is exposed unmodifiable.
        Map<ResourceLocation, ResourceLocation> targetFallbacks = new LinkedHashMap<>();
        if (json.has("target_fallbacks") && json.get("target_fallbacks").isJsonObject()) {
            JsonObject map = json.getAsJsonObject("target_fallbacks");
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                targetFallbacks.put(
                        ResourceLocation.parse(entry.getKey()),
                        ResourceLocation.parse(entry.getValue().getAsString())
                );
            }
        }

        List<ResourceLocation> uniqueTemplates = new ArrayList<>();
        if (json.has("unique_templates") && json.get("unique_templates").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("unique_templates")) {
                uniqueTemplates.add(ResourceLocation.parse(element.getAsString()));
            }
        }

        double minRatio = json.has("unique_depth_min_ratio")
                ? json.get("unique_depth_min_ratio").getAsDouble()
                : DEFAULT_UNIQUE_DEPTH_MIN_RATIO;
        double maxRatio = json.has("unique_depth_max_ratio")
                ? json.get("unique_depth_max_ratio").getAsDouble()
                : DEFAULT_UNIQUE_DEPTH_MAX_RATIO;
        // Size and max distance are clamped here rather than when read, so size 0 is stored as 1.
        return new DungeonJigsawConfig(
                startPool,
                startJigsawName,
                Math.max(1, size),
                Math.max(1, maxDistance),
                fallbackPool,
                Collections.unmodifiableMap(targetFallbacks),
                List.copyOf(uniqueTemplates),
                clampRatio(minRatio),
                clampRatio(maxRatio)
        );
    }

    /**
     * Keeps every other field, including the already clamped ratios.
     */
    public DungeonJigsawConfig withSize(int newSize) {
        return new DungeonJigsawConfig(
                startPool,
                startJigsawName,
                Math.max(1, newSize),
                maxDistanceFromCenter,
                fallbackPool,
                targetFallbacks,
                uniqueTemplates,
                uniqueDepthMinRatio,
                uniqueDepthMaxRatio
        );
    }

    /**
     * Clamps to the range 0 to 1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static double clampRatio(double value) {
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }
}
