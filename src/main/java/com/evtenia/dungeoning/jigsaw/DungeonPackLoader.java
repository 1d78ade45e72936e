/*
 * Keeps a static map from dungeon id to the jigsaw pack read from that dungeon's pack directory,
 * and loads each pack's structure NBT files into the overworld's structure template manager.
 * reload rebuilds the map from the configured dungeons. get, packs and findPack read the map, and
 * noteStructureSaved patches one entry when a structure is written later. loadPack walks
 * structures/ and worldgen/template_pool/ under the pack root and turns each file path into a
 * resource id through pathToResource. injectTemplate reads one compressed NBT file into the
 * manager's template for that id.
 */
package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Loads jigsaw structure NBT files and template pools from config packs and injects them into
 * the vanilla structure manager at runtime.
 */
public final class DungeonPackLoader {
    /**
     * Keyed by dungeon id; reload replaces it wholesale and noteStructureSaved replaces single
     * entries.
     */
    private static final Map<String, DungeonPack> PACKS = new HashMap<>();

    private DungeonPackLoader() {
    }

    public static void reload(MinecraftServer server) {
        // Cleared first so packs of dungeons no longer in the config disappear; a dungeon whose
        // pack fails to load is then absent rather than keeping its previous pack.
        PACKS.clear();
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            try {
                DungeonPack pack = loadPack(definition.id());
                // Stored before injection, so the pack stays registered even when there is no
                // overworld or single structures fail to inject; injectTemplates logs those
                // failures itself.
                PACKS.put(definition.id(), pack);
                injectTemplates(server, pack);
                EvteNiaDungeoning.LOGGER.info(
                        "Loaded jigsaw pack for '{}' ({} structure(s), {} pool(s))",
                        definition.id(),
                        pack.structurePaths().size(),
                        pack.pools().size()
                );
            } catch (IOException | RuntimeException exception) {
                // A broken pack is logged and skipped so the remaining dungeons still load.
                EvteNiaDungeoning.LOGGER.error("Failed to load jigsaw pack for '{}'", definition.id(), exception);
            }
        }
    }

    public static DungeonPack get(String dungeonId) {
        return PACKS.get(dungeonId);
    }

    public static Collection<DungeonPack> packs() {
        // Read-only view of the live map, so it reflects later reloads and callers cannot change
        // it.
        return Collections.unmodifiableCollection(PACKS.values());
    }

    public static DungeonPack findPack(String namespaceOrDungeonId) {
        // An exact dungeon id wins. Otherwise the first pack holding any structure in that
        // namespace is returned, and because the map is a HashMap the choice among several
        // matching packs has no defined order. Returns null when nothing matches.
        DungeonPack exact = PACKS.get(namespaceOrDungeonId);
        if (exact != null) {
            return exact;
        }
        for (DungeonPack pack : PACKS.values()) {
            for (ResourceLocation id : pack.structurePaths().keySet()) {
                if (id.getNamespace().equals(namespaceOrDungeonId)) {
                    return pack;
                }
            }
        }
        return null;
    }

    public static void injectTemplatesForDungeon(MinecraftServer server, String dungeonId) {
        DungeonPack pack = PACKS.get(dungeonId);
        if (pack != null) {
            injectTemplates(server, pack);
        }
    }

    /**
     * Registers a newly saved template in its pack and reinjects it into the structure manager.
     */
    public static void noteStructureSaved(MinecraftServer server, String dungeonId, ResourceLocation structureId, Path path) {
        // Builds a new immutable pack from the registered entry, or from a fresh disk read if none
        // is registered, then adds or replaces structureId -> path. If that read fails, the pack
        // holds only the saved structure, no pools and the default pack directory as root.
        DungeonPack existing = PACKS.get(dungeonId);
        Map<ResourceLocation, Path> structures = new HashMap<>();
        Map<ResourceLocation, DungeonTemplatePool> pools = Map.of();
        Path root = DungeonConfigLoader.dungeonPackDirectory(dungeonId);

        if (existing != null) {
            structures.putAll(existing.structurePaths());
            pools = existing.pools();
            root = existing.root();
        } else {
            try {
                DungeonPack loaded = loadPack(dungeonId);
                structures.putAll(loaded.structurePaths());
                pools = loaded.pools();
                root = loaded.root();
            } catch (IOException exception) {
                EvteNiaDungeoning.LOGGER.warn("Could not reload pack '{}' after structure save", dungeonId, exception);
            }
        }

        structures.put(structureId, path);
        // Copied into immutable maps so the stored record cannot change through the local working
        // maps.
        DungeonPack updated = new DungeonPack(dungeonId, root, Map.copyOf(structures), Map.copyOf(pools));
        PACKS.put(dungeonId, updated);

        // Only the saved structure is reinjected; the rest of the pack stays as already loaded in
        // the manager.
        ServerLevel level = server.overworld();
        if (level != null) {
            try {
                injectTemplate(level.getStructureManager(), structureId, path, level);
            } catch (IOException exception) {
                EvteNiaDungeoning.LOGGER.error("Failed to reinject saved structure {}", structureId, exception);
            }
        }
    }

    /**
     * Missing directories just yield empty maps. Pools are parsed eagerly, so a malformed pool
     * JSON makes loadPack throw and reload rejects the whole pack.
     */
    private static DungeonPack loadPack(String dungeonId) throws IOException {
        Path root = DungeonConfigLoader.dungeonPackDirectory(dungeonId);
        Map<ResourceLocation, Path> structures = new HashMap<>();
        Map<ResourceLocation, DungeonTemplatePool> pools = new HashMap<>();

        Path structuresRoot = root.resolve("structures");
        if (Files.isDirectory(structuresRoot)) {
            try (Stream<Path> walk = Files.walk(structuresRoot)) {
                // Files.walk recurses, so nested folders become path segments of the id; files not
                // ending in .nbt are ignored.
                walk.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".nbt"))
                        .forEach(file -> {
                            ResourceLocation id = pathToResource(structuresRoot, file, ".nbt");
                            if (id != null) {
                                structures.put(id, file);
                            }
                        });
            }
        }

        Path poolsRoot = root.resolve("worldgen").resolve("template_pool");
        if (Files.isDirectory(poolsRoot)) {
            try (Stream<Path> walk = Files.walk(poolsRoot)) {
                // Collected into a list first because parse throws IOException, which a forEach
                // lambda cannot pass on.
                for (Path path : walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().endsWith(".json"))
                        .toList()) {
                    ResourceLocation id = pathToResource(poolsRoot, path, ".json");
                    if (id != null) {
                        pools.put(id, DungeonTemplatePool.parse(id, path));
                    }
                }
            }
        }

        return new DungeonPack(dungeonId, root, Map.copyOf(structures), Map.copyOf(pools));
    }

    private static void injectTemplates(MinecraftServer server, DungeonPack pack) {
        ServerLevel level = server.overworld();
        // With no overworld there is no template manager to write into, so injection is skipped
        // without logging.
        if (level == null) {
            return;
        }

        StructureTemplateManager manager = level.getStructureManager();
        for (Map.Entry<ResourceLocation, Path> entry : pack.structurePaths().entrySet()) {
            try {
                injectTemplate(manager, entry.getKey(), entry.getValue(), level);
            } catch (IOException exception) {
                EvteNiaDungeoning.LOGGER.error("Failed to inject structure {}", entry.getKey(), exception);
            }
        }
    }

    private static void injectTemplate(
            StructureTemplateManager manager,
            ResourceLocation id,
            Path path,
            ServerLevel level
    ) throws IOException {
        // getOrCreate returns the manager's template object for the id, and loading the NBT into
        // it makes that id resolve to the file's contents.
        StructureTemplate template = manager.getOrCreate(id);
        try (InputStream input = Files.newInputStream(path)) {
            // Read as compressed NBT with no size limit; the block registry lookup resolves the
            // block states in the template's palette.
            CompoundTag tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
            template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
        }
    }

    private static ResourceLocation pathToResource(Path root, Path file, String extension) {
        // Example: root .../structures and file .../structures/crypt/rooms/hall.nbt give the
        // relative path crypt/rooms/hall.nbt, namespace crypt and path rooms/hall, so the id is
        // crypt:rooms/hall.
        Path relative = root.relativize(file);
        // A file directly under the root has a single name element and therefore no namespace
        // folder.
        if (relative.getNameCount() < 2) {
            EvteNiaDungeoning.LOGGER.warn("Ignoring structure/pool path without namespace: {}", file);
            return null;
        }

        String namespace = relative.getName(0).toString();
        StringBuilder pathBuilder = new StringBuilder();
        for (int i = 1; i < relative.getNameCount(); i++) {
            if (i > 1) {
                pathBuilder.append('/');
            }
            String part = relative.getName(i).toString();
            // Only the last element loses the extension; directory names are kept as they are.
            if (i == relative.getNameCount() - 1 && part.endsWith(extension)) {
                part = part.substring(0, part.length() - extension.length());
            }
            pathBuilder.append(part);
        }

        try {
            // Names with characters not allowed in resource ids make this throw; the file is
            // logged and skipped instead of failing the pack.
            return ResourceLocation.fromNamespaceAndPath(namespace, pathBuilder.toString());
        } catch (RuntimeException exception) {
            EvteNiaDungeoning.LOGGER.warn("Invalid resource path for {}: {}", file, exception.getMessage());
            return null;
        }
    }

    /**
     * Immutable snapshot of one pack: root is the pack directory, structurePaths maps template ids
     * to NBT files, and pools maps pool ids to parsed pools.
     */
    public record DungeonPack(
            String dungeonId,
            Path root,
            Map<ResourceLocation, Path> structurePaths,
            Map<ResourceLocation, DungeonTemplatePool> pools
    ) {
    }
}
