package http;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import support.ExampleCopy;

/**
 * A copy of the example application for the HTTP tests, resolved against the core and the zso
 * stand-in of this project.
 */
final class ExampleApp {

    /** Copies example/app and example/config into dir/example; config text is appended to its zero.config. */
    static Path copy(Path dir, String config) throws IOException {
        Path app = ExampleCopy.of(dir, "app", "config");
        Files.write(app.resolve("config/zero.config"), ("\n" + config + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        Path resolved = app.resolve(".zero/private/resolved.properties");
        Files.createDirectories(resolved.getParent());
        Files.write(resolved, ("dependencies=example,core,zero.management.zso\ncore=" + Paths.get("004_zero").toAbsolutePath()
                + "\nzero.management.zso=" + Paths.get("stubs/zso").toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        return app;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
