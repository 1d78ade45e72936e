/*
 * Reads a template pool JSON file in the vanilla worldgen/template_pool layout into a record
 * holding the pool id, fallback id, weighted pool elements and a projection, and builds a vanilla
 * StructureTemplatePool from it. parse reads the top-level fields and hands each element object to
 * parseElement.
 */
package com.evtenia.dungeoning.jigsaw;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A template pool authored as vanilla jigsaw JSON (Minecraft {@code worldgen/template_pool} format).
 */
public record DungeonTemplatePool(
        ResourceLocation id,
        ResourceLocation fallbackId,
        List<Pair<StructurePoolElement, Integer>> rawTemplates,
        StructureTemplatePool.Projection defaultProjection
) {
    /**
     * The stored fallbackId is not used here; the caller supplies the fallback as a holder, and
     * the elements keep the weights they were parsed with.
     */
    public StructureTemplatePool toVanillaPool(Holder<StructureTemplatePool> fallbackHolder) {
        return new StructureTemplatePool(fallbackHolder, rawTemplates);
    }

    public static DungeonTemplatePool parse(ResourceLocation id, Path jsonFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(jsonFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing fallback defaults to minecraft:empty.
            ResourceLocation fallback = root.has("fallback")
                    ? ResourceLocation.parse(root.get("fallback").getAsString())
                    : ResourceLocation.withDefaultNamespace("empty");
            // Always RIGID; each element's own projection is applied in parseElement instead.
            StructureTemplatePool.Projection defaultProjection = StructureTemplatePool.Projection.RIGID;

            List<Pair<StructurePoolElement, Integer>> templates = new ArrayList<>();
            JsonArray elements = root.has("elements")
                    ? root.getAsJsonArray("elements")
                    : new JsonArray();
            for (JsonElement element : elements) {
                JsonObject entry = element.getAsJsonObject();
                // A missing weight counts as 1, and Math.max below raises 0 or negative weights to
                // 1, so a weight of -3 is stored as 1.
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                JsonObject elementObj = entry.getAsJsonObject("element");
                StructurePoolElement poolElement = parseElement(elementObj);
                // Elements of an unrecognised type that have no location are dropped without
                // logging.
                if (poolElement != null) {
                    templates.add(Pair.of(poolElement, Math.max(1, weight)));
                }
            }
            return new DungeonTemplatePool(id, fallback, List.copyOf(templates), defaultProjection);
        }
    }

    private static StructurePoolElement parseElement(JsonObject element) {
        // A missing element_type is treated as a single pool element.
        String type = element.has("element_type")
                ? element.get("element_type").getAsString()
                : "minecraft:single_pool_element";
        String lower = type.toLowerCase(Locale.ROOT);
        StructureTemplatePool.Projection projection = StructureTemplatePool.Projection.RIGID;
        if (element.has("projection")) {
            projection = StructureTemplatePool.Projection.byName(element.get("projection").getAsString());
        }

        // Matching is by substring on the lower-cased type. Order matters:
        // legacy_single_pool_element also contains single_pool_element, so the legacy check must
        // run before the single one.
        if (lower.contains("empty_pool_element")) {
            return StructurePoolElement.empty().apply(projection);
        }
        if (lower.contains("legacy_single_pool_element")) {
            String location = element.get("location").getAsString();
            return StructurePoolElement.legacy(location).apply(projection);
        }
        // An element of any other type that has a location is also built as a single element.
        if (lower.contains("single_pool_element") || element.has("location")) {
            String location = element.get("location").getAsString();
            return StructurePoolElement.single(location).apply(projection);
        }
        return null;
    }
}
