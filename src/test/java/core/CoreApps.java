package core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Builds application and module directories for the core tests.
 */
final class CoreApps {
    /** the core module root, holding config/zero.config */
    static final String CORE = Paths.get("004_zero").toAbsolutePath().toString();

    /** Writes text to dir/relative, creating directories. */
    static Path write(Path dir, String relative, String text) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An application "app" under dir, depending on the given "name=root" modules. */
    static Path app(Path dir, String config, String... deps) throws IOException {
        Path app = dir.resolve("app");
        StringBuilder names = new StringBuilder("dependencies=app");
        StringBuilder roots = new StringBuilder();
        for (String dep : deps) {
            names.append(',').append(dep, 0, dep.indexOf('='));
            roots.append(dep).append('\n');
        }
        write(app, ".zero/private/resolved.properties", names + "\n" + roots);
        write(app, "config/zero.config", config);
        return app;
    }
}
