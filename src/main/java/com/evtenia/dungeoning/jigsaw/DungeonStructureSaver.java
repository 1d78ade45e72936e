/*
 * Writes a structure template from a level's template manager into a dungeon pack's structures/
 * folder as compressed NBT. It then tells DungeonPackLoader, so the file becomes part of the pack
 * and is reloaded into the manager. resolveDungeonId decides which pack a template id belongs to.
 * configStructurePath builds the file path in the namespace/path layout that DungeonPackLoader
 * turns back into the same id.
 */
package com.evtenia.dungeoning.jigsaw;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Persists vanilla {@link StructureTemplate}s into the pack's {@code structures/} directory
 * and registers them with {@link DungeonPackLoader}.
 */
public final class DungeonStructureSaver {
    private DungeonStructureSaver() {
    }

    /**
     * Returns the written path. It returns empty when the id is null, the id is in the minecraft
     * namespace, the template has zero width, or writing fails.
     */
    public static Optional<Path> mirrorToConfig(ServerLevel level, ResourceLocation structureId) {
        if (structureId == null) {
            return Optional.empty();
        }
        String dungeonId = resolveDungeonId(structureId);
        if (dungeonId == null) {
            return Optional.empty();
        }

        StructureTemplateManager manager = level.getStructureManager();
        Optional<StructureTemplate> template = manager.get(structureId);
        // A template the manager does not hold is created on demand; if it has zero width it is
        // skipped below rather than written as an empty file.
        if (template.isEmpty()) {
            template = Optional.of(manager.getOrCreate(structureId));
        }
        if (template.get().getSize().getX() < 1) {
            EvteNiaDungeoning.LOGGER.warn("Skipping config mirror for empty structure {}", structureId);
            return Optional.empty();
        }

        Path dest = configStructurePath(dungeonId, structureId);
        try {
            Files.createDirectories(dest.getParent());
            CompoundTag tag = template.get().save(new CompoundTag());
            try (OutputStream out = Files.newOutputStream(dest)) {
                NbtIo.writeCompressed(tag, out);
            }
            MinecraftServer server = level.getServer();
            // Falls back to the NeoForge lifecycle hook for the running server. With no server at
            // all, the file is still written but the pack map is not updated.
            if (server == null) {
                server = ServerLifecycleHooks.getCurrentServer();
            }
            if (server != null) {
                DungeonPackLoader.noteStructureSaved(server, dungeonId, structureId, dest);
            }
            EvteNiaDungeoning.LOGGER.info(
                    "Mirrored structure '{}' into dungeon pack '{}': {}",
                    structureId,
                    dungeonId,
                    dest
            );
            return Optional.of(dest);
        } catch (IOException | RuntimeException exception) {
            EvteNiaDungeoning.LOGGER.error(
                    "Failed to mirror structure '{}' into dungeon pack '{}'",
                    structureId,
                    dungeonId,
                    exception
            );
            return Optional.empty();
        }
    }

    static Path configStructurePath(String dungeonId, ResourceLocation structureId) {
        // Example: dungeon crypt and id crypt:rooms/hall give <crypt pack
        // dir>/structures/crypt/rooms/hall.nbt.
        return DungeonConfigLoader.dungeonPackDirectory(dungeonId)
                .resolve("structures")
                .resolve(structureId.getNamespace())
                .resolve(structureId.getPath() + ".nbt");
    }

    static String resolveDungeonId(ResourceLocation structureId) {
        String namespace = structureId.getNamespace();
        // Vanilla templates are never mirrored.
        if ("minecraft".equals(namespace)) {
            return null;
        }

        // A pack that already lists this exact id takes precedence over any namespace match.
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            DungeonPackLoader.DungeonPack pack = DungeonPackLoader.get(definition.id());
            if (pack != null && pack.structurePaths().containsKey(structureId)) {
                return definition.id();
            }
        }

        // Next comes a dungeon whose id equals the namespace.
        if (DungeonConfigLoader.get().findDungeon(namespace) != null) {
            return namespace;
        }

        // Then the first dungeon whose jigsaw start pool uses that namespace.
        for (DungeonDefinition definition : DungeonConfigLoader.get().dungeons()) {
            if (definition.jigsaw().startPool().getNamespace().equals(namespace)) {
                return definition.id();
            }
        }

        // Namespaces without a matching dungeon id still mirror by namespace.
        return namespace;
    }
}
