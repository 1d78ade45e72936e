// Stand-in for Minecraft's Language: the loaded translation table (the mod's en_us.json, put in by the host) that translatable text resolves through.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new ConcurrentHashMap<>(Map.of(
            // The few vanilla strings the stand-in host itself shows (and names of the vanilla items the jobs use).
            "gui.cancel", "Cancel",
            "container.crafting", "Crafting",
            "item.minecraft.compass", "Compass",
            "item.minecraft.diamond", "Diamond",
            "permissions.requires.player", "A player is required to run this command here",
            "argument.entity.notfound.player", "No player was found",
            "argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one",
            "argument.entity.selector.unknown", "Unknown selector type '%s'"));

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    /** Adds every entry of a lang JSON file (a flat object of key to text). */
    public static void loadJson(InputStream input) {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                INSTANCE.table.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
