/*
 * Locates the mod's config folder, creates it with a starter dungeons.json when absent, and parses
 * that file into the DungeonConfig that get() serves to the rest of the mod. Until load() runs,
 * get() returns defaults, and each call to load() replaces the static loadedConfig wholesale.
 * Parsing reads the global settings with a default for each key, then builds and validates each
 * dungeon in array order, giving it its array index as its placement index. Any failure along the
 * way discards the whole file and falls back to DungeonConfig.defaults().
 */
package com.evtenia.dungeoning.config;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/** Loads and validates {@code config/evtenia_dungeoning/dungeons.json}. */
public final class DungeonConfigLoader {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "evtenia_dungeoning";
    private static final String CONFIG_FILE = "dungeons.json";
    private static final String DUNGEONS_DIR = "dungeons";
    private static final String IMAGES_DIR = "images";

    /**
     * Starts as the defaults so that get() never returns null, even before load() runs.
     */
    private static DungeonConfig loadedConfig = DungeonConfig.defaults();

    private DungeonConfigLoader() {
    }

    public static Path configDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve(CONFIG_DIR);
    }

    public static Path configFile() {
        return configDirectory().resolve(CONFIG_FILE);
    }

    public static Path dungeonsDirectory() {
        return configDirectory().resolve(DUNGEONS_DIR);
    }

    /**
     * The id is used directly as a folder name, which is why validateDungeon restricts its
     * characters.
     */
    public static Path dungeonPackDirectory(String dungeonId) {
        return dungeonsDirectory().resolve(dungeonId);
    }

    public static Path imagesDirectory() {
        return configDirectory().resolve(IMAGES_DIR);
    }

    public static Path imageFile(String filename) {
        return imagesDirectory().resolve(filename);
    }

    public static DungeonConfig get() {
        return loadedConfig;
    }

    public static DungeonConfig load() {
        try {
            // The directories and starter file are created first so the read below has a file to
            // open on a first run.
            ensureDefaults();
            try (Reader reader = Files.newBufferedReader(configFile(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                loadedConfig = parse(root);
                EvteNiaDungeoning.LOGGER.info(
                        "Loaded {} dungeon(s) from {}: {}",
                        loadedConfig.dungeons().size(),
                        configFile(),
                        loadedConfig.dungeons().stream().map(DungeonDefinition::id).toList()
                );
            }
        } catch (IOException | RuntimeException e) {
            // Because RuntimeException is also caught, malformed JSON, a bad dungeon entry or a
            // rejected id all land here. One invalid dungeon therefore discards every dungeon, not
            // just itself.
            EvteNiaDungeoning.LOGGER.error("Failed to load dungeon config, using defaults", e);
            loadedConfig = DungeonConfig.defaults();
        }
        return loadedConfig;
    }

    /**
     * An existing config file is never overwritten; only a missing one is created. The bundled
     * /defaults/dungeons.json resource is preferred, and if it is absent the generated minimal
     * JSON with no dungeons is written instead.
     */
    private static void ensureDefaults() throws IOException {
        Files.createDirectories(dungeonsDirectory());
        Files.createDirectories(imagesDirectory());
        if (!Files.exists(configFile())) {
            try (InputStream stream = DungeonConfigLoader.class.getResourceAsStream("/defaults/dungeons.json")) {
                if (stream != null) {
                    Files.writeString(configFile(), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                } else {
                    Files.writeString(configFile(), GSON.toJson(createDefaultJson()));
                }
            }
        }
    }

    private static JsonObject createDefaultJson() {
        JsonObject root = new JsonObject();
        root.addProperty("return_button_item", "minecraft:compass");
        root.addProperty("return_cooldown_minutes", 20);
        root.addProperty("reset_cooldown_minutes", 60);
        root.addProperty("protect_structures", true);
        root.addProperty("return_fall_damage_immunity", true);
        root.addProperty("teleport_charge_seconds", 2.0D);
        root.addProperty("portal_activation_radius", 16);
        root.add("dungeons", new JsonArray());
        return root;
    }

    /**
     * Each absent top-level key falls back to the same value as DungeonConfig.defaults(). The two
     * boolean flags read as true unless they are present and set to false.
     */
    private static DungeonConfig parse(JsonObject root) {
        ResourceLocation returnItem = root.has("return_button_item")
                ? ResourceLocation.parse(root.get("return_button_item").getAsString())
                : ResourceLocation.parse("minecraft:compass");
        int returnCooldown = root.has("return_cooldown_minutes") ? root.get("return_cooldown_minutes").getAsInt() : 20;
        int resetCooldown = root.has("reset_cooldown_minutes") ? root.get("reset_cooldown_minutes").getAsInt() : 60;
        boolean protectStructures = !root.has("protect_structures") || root.get("protect_structures").getAsBoolean();
        boolean returnFallDamageImmunity = !root.has("return_fall_damage_immunity")
                || root.get("return_fall_damage_immunity").getAsBoolean();
        double teleportChargeSeconds = root.has("teleport_charge_seconds")
                ? root.get("teleport_charge_seconds").getAsDouble()
                : 2.0D;
        int portalActivationRadius = root.has("portal_activation_radius")
                ? root.get("portal_activation_radius").getAsInt()
                : 16;

        List<DungeonDefinition> dungeons = new ArrayList<>();
        if (root.has("dungeons")) {
            int index = 0;
            // index counts every entry in order, so the nth dungeon gets placement index n and
            // with it its own placement origin.
            for (JsonElement element : root.getAsJsonArray("dungeons")) {
                DungeonDefinition definition = DungeonDefinition.fromJson(element.getAsJsonObject(), index++);
                // Validation runs after fromJson, so structural errors in an entry surface before
                // the id check.
                validateDungeon(definition);
                dungeons.add(definition);
            }
        }

        return new DungeonConfig(
                returnItem,
                returnCooldown,
                resetCooldown,
                protectStructures,
                returnFallDamageImmunity,
                teleportChargeSeconds,
                portalActivationRadius,
                dungeons
        );
    }

    private static void validateDungeon(DungeonDefinition definition) {
        // Ids must start with a lowercase letter followed by up to 63 lowercase letters, digits or
        // underscores, giving 1 to 64 characters. For example, crypt_2 passes, while 2crypt and
        // Crypt fail.
        if (!definition.id().matches("[a-z][a-z0-9_]{0,63}")) {
            throw new IllegalArgumentException("Invalid dungeon id: " + definition.id());
        }
        Path pack = dungeonPackDirectory(definition.id());
        // A missing pack folder or image only logs a warning, and the dungeon still loads.
        if (!Files.isDirectory(pack)) {
            EvteNiaDungeoning.LOGGER.warn(
                    "Jigsaw pack folder missing for dungeon '{}': {}",
                    definition.id(),
                    pack
            );
        }
        if (!definition.image().isBlank()) {
            Path image = imageFile(definition.image());
            if (!Files.exists(image)) {
                EvteNiaDungeoning.LOGGER.warn("Image missing for dungeon '{}': {}", definition.id(), image);
            }
        }
    }
}
