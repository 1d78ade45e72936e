package com.evtenia.dungeoning.dungeon;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.jigsaw.DungeonPackLoader;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The loaded dungeon configuration as the server sees it: which dimension is the dungeon
 * dimension, and bringing the config, packs and saved instances in line with the files on disk.
 */
public final class DungeonRegistry {
    private DungeonRegistry() {
    }

    /**
     * Compared by location, so a key from any source naming the dungeon dimension matches.
     */
    public static boolean isDungeonDimension(ResourceKey<Level> dimension) {
        return dimension != null && DungeonDimensions.DUNGEONS_DIMENSION_ID.equals(dimension.location());
    }

    /**
     * Runs when a server starts. Loads the config and, with a running server, loads the jigsaw packs
     * and replaces the cached instances with those saved with this world. The runtime event markers
     * are kept: the levels loaded before this point have registered their markers already.
     */
    public static void rebuildFromConfig() {
        DungeonConfigLoader.load();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            EvteNiaDungeoning.LOGGER.info("Dungeon config loaded without a server; packs and instances load later");
            return;
        }
        DungeonWorldManager.preloadAll(server);
    }

    /**
     * Re-reads the config file. Packs are reloaded only when the set of dungeon ids changed, so a
     * new dungeon can be generated at once while a plain edit of names stays cheap. Instances are
     * never dropped here, even when the file fell back to the defaults.
     */
    public static void refreshConfigFromDisk(MinecraftServer server) {
        Set<String> before = dungeonIds();
        DungeonConfigLoader.load();
        Set<String> after = dungeonIds();
        if (server != null && !before.equals(after)) {
            EvteNiaDungeoning.LOGGER.info("Dungeon ids changed from {} to {}; reloading jigsaw packs", before, after);
            DungeonPackLoader.reload(server);
        }
    }

    private static Set<String> dungeonIds() {
        return DungeonConfigLoader.get().dungeons().stream()
                .map(DungeonDefinition::id)
                .collect(Collectors.toSet());
    }
}
