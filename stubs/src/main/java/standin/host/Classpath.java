// Host glue: finds a resource (file or folder) in every classpath entry, as Paths (folders or jar file systems), and loads the lang files.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.locale.Language;

final class Classpath {
    private Classpath() {
    }

    static List<Path> find(String name) {
        List<Path> paths = new ArrayList<>();
        try {
            for (URL url : Collections.list(Classpath.class.getClassLoader().getResources(name))) {
                paths.add(toPath(url.toURI()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return paths;
    }

    private static Path toPath(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.getFileSystem(uri);
            } catch (FileSystemNotFoundException e) {
                FileSystems.newFileSystem(uri, Map.of());
            }
        }
        return Path.of(uri);
    }

    /** Every assets/<namespace>/lang/en_us.json on the classpath goes into the translation table. */
    static int loadLanguages() {
        int count = 0;
        for (Path assets : find("assets")) {
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path lang : (Iterable<Path>) namespaces.map(ns -> ns.resolve("lang/en_us.json"))::iterator) {
                    if (Files.isRegularFile(lang)) {
                        try (InputStream in = Files.newInputStream(lang)) {
                            Language.loadJson(in);
                        }
                        count++;
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return count;
    }
}
