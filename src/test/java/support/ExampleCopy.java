package support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Copies of the example application (or other folders) that the tests run on. */
public final class ExampleCopy {

    /** Copies the named folders of example/ (e.g. app, config) into dir/example; returns that. */
    public static Path of(Path dir, String... parts) throws IOException {
        Path app = dir.resolve("example");
        for (String part : parts) {
            copy(Paths.get("example", part), app.resolve(part));
        }
        return app;
    }

    /** Copies the tree from into to. */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
