/*
 * Represents one dungeon entry from the config and builds it from JSON, handing jigsaw and
 * completion parsing to their own types. The placement index supplied by the loader fixes where
 * the dungeon is built.
 */
package com.evtenia.dungeoning.config;

import com.google.gson.JsonObject;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A single registered dungeon from the JSON config. */
public record DungeonDefinition(
        String id,
        String name,
        String description,
        String image,
        DungeonJigsawConfig jigsaw,
        int placementIndex,
        Optional<DungeonCompletionConfig> completion,
        Optional<ResourceLocation> attunementItem
) {

    /**
     * Spaces dungeons 10000 blocks apart along x at y 64, so index 2 gives (20000, 64, 0).
     */
    public BlockPos placementOrigin() {
        return new BlockPos(placementIndex * 10000, 64, 0);
    }

    /**
     * Returns a copy that differs only in jigsaw size, which withSize raises to at least 1.
     */
    public DungeonDefinition withJigsawSize(int size) {
        return new DungeonDefinition(
                id,
                name,
                description,
                image,
                jigsaw.withSize(size),
                placementIndex,
                completion,
                attunementItem
        );
    }

    /**
     * id, name and description are required: for a missing one, get returns null and the call
     * throws. A missing image becomes an empty string, which the loader skips when checking files.
     */
    public static DungeonDefinition fromJson(JsonObject json, int placementIndex) {
        if (!json.has("jigsaw") || !json.get("jigsaw").isJsonObject()) {
            throw new IllegalArgumentException("Dungeon '" + json.get("id").getAsString() + "' requires a jigsaw object");
        }
        Optional<ResourceLocation> attunementItem = Optional.empty();
        // A missing, null or blank attunement_item leaves the Optional empty; otherwise the
        // trimmed value is parsed.
        if (json.has("attunement_item") && !json.get("attunement_item").isJsonNull()) {
            String raw = json.get("attunement_item").getAsString();
            if (raw != null && !raw.isBlank()) {
                attunementItem = Optional.of(ResourceLocation.parse(raw.trim()));
            }
        }
        return new DungeonDefinition(
                json.get("id").getAsString(),
                json.get("name").getAsString(),
                json.get("description").getAsString(),
                json.has("image") ? json.get("image").getAsString() : "",
                DungeonJigsawConfig.fromJson(json.getAsJsonObject("jigsaw")),
                placementIndex,
                DungeonCompletionConfig.fromJson(json),
                attunementItem
        );
    }
}
