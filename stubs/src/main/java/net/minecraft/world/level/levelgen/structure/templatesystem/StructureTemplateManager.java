// Stand-in for Minecraft's StructureTemplateManager: caches templates by id, loading unseen ids from the world's generated folder or the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves templates by id from an in-memory cache, reading an unseen id from the world's generated
 * folder first and the classpath second, while save writes a cached template back to the generated
 * folder; unlike Minecraft, loaded NBT goes through no data fixer.
 */
public class StructureTemplateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureTemplateManager.class);

    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();
    private final Path generatedDir;
    private final HolderGetter<Block> blockLookup;

    /** generatedDir is the world's {@code generated} folder; files live at {@code <ns>/structures/<path>.nbt}. */
    public StructureTemplateManager(Path generatedDir, HolderGetter<Block> blockLookup) {
        this.generatedDir = generatedDir;
        this.blockLookup = blockLookup;
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> existing = get(id);
        if (existing.isPresent()) {
            return existing.get();
        }
        StructureTemplate created = new StructureTemplate();
        templates.put(id, created);
        return created;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        StructureTemplate cached = templates.get(id);
        if (cached != null) {
            return Optional.of(cached);
        }
        // Only found templates are cached, so a missing id is searched for again on every call,
        // where Minecraft also remembers misses.
        Optional<StructureTemplate> loaded = loadFromGenerated(id).or(() -> loadFromClasspath(id));
        loaded.ifPresent(template -> templates.put(id, template));
        return loaded;
    }

    public boolean save(ResourceLocation id) {
        StructureTemplate template = templates.get(id);
        if (template == null) {
            return false;
        }
        Path file = generatedPath(id);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(template.save(new CompoundTag()), out);
            }
            return true;
        } catch (IOException exception) {
            LOGGER.error("Could not save structure {} to {}", id, file, exception);
            return false;
        }
    }

    private Path generatedPath(ResourceLocation id) {
        return generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
    }

    private Optional<StructureTemplate> loadFromGenerated(ResourceLocation id) {
        Path file = generatedPath(id);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return Optional.of(read(in));
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load structure {} from {}", id, file, exception);
            return Optional.empty();
        }
    }

    private Optional<StructureTemplate> loadFromClasspath(ResourceLocation id) {
        String resource = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StructureTemplateManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? Optional.empty() : Optional.of(read(in));
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load structure {} from classpath {}", id, resource, exception);
            return Optional.empty();
        }
    }

    private StructureTemplate read(InputStream in) throws IOException {
        StructureTemplate template = new StructureTemplate();
        template.load(blockLookup, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
        return template;
    }
}
