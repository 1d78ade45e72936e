package com.evtenia.dungeoning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtenia.dungeoning.client.ClientDungeonCache;
import com.evtenia.dungeoning.config.DungeonConfig;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.network.payload.SyncPlayerDungeonDataPayload;
import com.evtenia.dungeoning.registry.ModItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.Host;

/** Jobs 1 (the mod loads) and 29 (sync to the client) from a host started in a temporary game folder. */
class HostStartTest {
    private static final ResourceLocation COMPASS = ResourceLocation.withDefaultNamespace("compass");
    private static final ResourceLocation MARK = ResourceLocation.withDefaultNamespace("stick");

    @TempDir
    Path gameDir;

    /** Puts a value into the client cache that no sync sends, so a later sync shows by replacing it. */
    private static void markCache() {
        ClientDungeonCache.update(new SyncPlayerDungeonDataPayload(false, 0L, 0L, 0L, MARK));
    }

    private static boolean has(List<String> lines, String prefix) {
        return lines.stream().anyMatch(line -> line.startsWith(prefix));
    }

    @Test
    void modLoadsAndSyncsToTheClient() throws Exception {
        markCache();
        Host host = Host.start(gameDir);
        try {
            // Job 1: registries, the config file with defaults, a command answered, a non-operator refused.
            assertSame(ModItems.DUNGEON_KEY.get(), BuiltInRegistries.ITEM.get(ModItems.DUNGEON_KEY.getId()));
            assertTrue(Files.isRegularFile(gameDir.resolve("config/evtenia_dungeoning/dungeons.json")));
            DungeonConfig config = DungeonConfigLoader.load();
            assertTrue(config.dungeons().isEmpty());
            assertEquals(40, config.teleportChargeTicks());
            assertTrue(has(host.send("/dungeon list"), "[chat] 0 dungeon(s) from"));
            host.send("join Bob");
            List<String> refused = host.send("as Bob /dungeon list");
            assertTrue(has(refused, "[chat Bob] "));
            assertFalse(refused.stream().anyMatch(line -> line.contains("dungeon(s) from")));

            // Job 29: the login sync reached the client; a dimension change and every 40 ticks there resync.
            assertEquals(COMPASS, ClientDungeonCache.returnButtonItem());
            assertFalse(ClientDungeonCache.inDungeonDimension());
            markCache();
            host.send("tp 0 64 0 " + DungeonDimensions.DUNGEONS_DIMENSION_ID);
            assertEquals(COMPASS, ClientDungeonCache.returnButtonItem());
            assertTrue(ClientDungeonCache.inDungeonDimension());
            markCache();
            host.tick(40 - host.player().tickCount % 40 - 1);
            assertEquals(MARK, ClientDungeonCache.returnButtonItem());
            host.tick(1);
            assertEquals(COMPASS, ClientDungeonCache.returnButtonItem());
        } finally {
            host.stop();
        }
        assertTrue(Files.isRegularFile(gameDir.resolve("world/playerdata/Dev.dat")));
    }
}
