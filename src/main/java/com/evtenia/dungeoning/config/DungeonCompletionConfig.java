/*
 * Parses and holds one dungeon's completion goal: kill an entity type, collect items, or stand on
 * the end pad. fromJson reads the dungeon's completion object, picks the goal type, and fills only
 * the fields that type needs. standSeconds is left at 3 where it is unused.
 */
package com.evtenia.dungeoning.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Optional extraction trigger for a dungeon. */
public record DungeonCompletionConfig(
        Type type,
        Optional<ResourceLocation> entityId,
        List<RequiredItem> items,
        int standSeconds
) {

    public enum Type {
        KILL_ENTITY,
        COLLECT_ITEMS,
        REACH_END;

        /**
         * Trims and upper-cases with a fixed locale, so " kill_entity " parses as KILL_ENTITY. An
         * unknown name makes valueOf throw IllegalArgumentException.
         */
        public static Type parse(String raw) {
            return Type.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        }
    }

    public record RequiredItem(ResourceLocation itemId, int count) {
        /**
         * An id that is not in the item registry yields air instead of failing.
         */
        public Item resolveItem() {
            return BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
        }
    }

    /**
     * Returns empty when there is no completion object or it lacks a type. Malformed goals throw
     * instead, and the loader's catch turns that into a failed load.
     */
    public static Optional<DungeonCompletionConfig> fromJson(JsonObject dungeonJson) {
        if (!dungeonJson.has("completion") || !dungeonJson.get("completion").isJsonObject()) {
            return Optional.empty();
        }
        JsonObject json = dungeonJson.getAsJsonObject("completion");

        // When a non-empty triggers array is present and its first element is an object, only that
        // first trigger is read; later entries are ignored.
        if (json.has("triggers") && json.get("triggers").isJsonArray() && !json.getAsJsonArray("triggers").isEmpty()) {
            JsonElement first = json.getAsJsonArray("triggers").get(0);
            if (first.isJsonObject()) {
                json = first.getAsJsonObject();
            }
        }

        if (!json.has("type")) {
            return Optional.empty();
        }

        Type type = Type.parse(json.get("type").getAsString());
        return switch (type) {
            case KILL_ENTITY -> {
                if (!json.has("entity")) {
                    throw new IllegalArgumentException("completion.kill_entity requires \"entity\"");
                }
                yield Optional.of(new DungeonCompletionConfig(type, Optional.of(ResourceLocation.parse(json.get("entity").getAsString())), List.of(), 3));
            }
            case COLLECT_ITEMS -> {
                List<RequiredItem> items = new ArrayList<>();
                if (!json.has("items") || !json.get("items").isJsonArray()) {
                    throw new IllegalArgumentException("completion.collect_items requires \"items\" array");
                }
                JsonArray array = json.getAsJsonArray("items");
                for (JsonElement element : array) {
                    JsonObject itemJson = element.getAsJsonObject();
                    // Each entry may name its item under either id or item. count defaults to 1
                    // and is raised to at least 1, so 0 becomes 1.
                    String id = itemJson.has("id") ? itemJson.get("id").getAsString() : itemJson.get("item").getAsString();
                    int count = itemJson.has("count") ? itemJson.get("count").getAsInt() : 1;
                    items.add(new RequiredItem(ResourceLocation.parse(id), Math.max(1, count)));
                }
                if (items.isEmpty()) {
                    throw new IllegalArgumentException("completion.collect_items requires at least one item");
                }
                yield Optional.of(new DungeonCompletionConfig(type, Optional.empty(), List.copyOf(items), 3));
            }
            case REACH_END -> {
                // A missing stand_seconds means 3, and values below 1 become 1.
                int standSeconds = json.has("stand_seconds") ? Math.max(1, json.get("stand_seconds").getAsInt()) : 3;
                yield Optional.of(new DungeonCompletionConfig(type, Optional.empty(), List.of(), standSeconds));
            }
        };
    }
}
