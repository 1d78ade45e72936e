// Host glue: the server's data packs as a ResourceManager: data/** on the classpath, then <world>/datapacks/*/data/** over it.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class PackResources implements ResourceManager {
    private final List<Path> dataFolders = new ArrayList<>();

    PackResources(Path worldDir) {
        dataFolders.addAll(Classpath.find("data"));
        Path datapacks = worldDir.resolve("datapacks");
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> packs = Files.list(datapacks)) {
                packs.sorted().map(pack -> pack.resolve("data")).filter(Files::isDirectory).forEach(dataFolders::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    int packCount() {
        return dataFolders.size();
    }

    /** Later packs replace files of the same id from earlier ones, as a world's datapacks do over the mods' data. */
    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path data : dataFolders) {
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(folder)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String ns = namespace.getFileName().toString().replace("/", "");
                            ResourceLocation id = ResourceLocation.tryBuild(ns, namespace.relativize(file).toString().replace('\\', '/'));
                            if (id != null && filter.test(id)) {
                                found.put(id, new Resource(() -> Files.newInputStream(file)));
                            }
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
