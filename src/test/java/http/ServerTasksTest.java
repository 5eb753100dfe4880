/*
 * Drives the zero command line as child processes. Each test copies the example application into a
 * temporary folder, picks a free port, and runs zero.core.Main with that folder as working
 * directory, reading merged output and exit codes. The run test keeps one server process and ends
 * it with a normal termination request. The start test uses separate short-lived start and stop
 * processes. Its cleanup reads the pid file under .zero/private/zso to kill a server that may be
 * left running.
 */
package http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * zero run, zero start and zero stop as a user runs them: zero.core.Main in a process of its own,
 * in a copy of the example application, on a free port.
 */
class ServerTasksTest {
    @TempDir
    Path dir;
    HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Same java binary and class path as the test. Standard error is merged into the output.
     */
    ProcessBuilder zero(Path app, String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "zero.core.Main"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
    }

    /** Runs zero to its end; returns its output, with the exit code on the last line. */
    String run(Path app, String... args) throws Exception {
        // Reads the output to its end before waiting, so the child cannot block on a full pipe.
        Process p = zero(app, args).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // "exit N" follows the output directly, so one endsWith check covers both the last message
        // and the code.
        return out + "exit " + p.exitValue();
    }

    String get(int port, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                BodyHandlers.ofString()).body();
    }

    @Test
    void runServesUntilTerminatedThenStops() throws Exception {
        int port = ExampleApp.freePort();
        Path app = ExampleApp.copy(dir, "");
        // The port comes in as a -G override here rather than through zero.config.
        Process server = zero(app, "-G=/config/http/port=" + port, "run").redirectOutput(dir.resolve("out").toFile()).start();
        try {
            File pid = app.resolve(".zero/private/zso/zso.pid").toFile();
            // Waits at most 300 × 100 ms = 30 s for the server to write its pid file.
            for (int i = 0; i < 300 && !pid.exists(); i++) {
                Thread.sleep(100);
            }
            // The file holds exactly the child's pid, with nothing after it, since the comparison
            // is exact.
            assertEquals(String.valueOf(server.pid()), new String(Files.readAllBytes(pid.toPath())));
            assertEquals("Hello from the example application, Ann\n", get(port, "/hello/Ann"));

            // Normal termination must end the server with exit code 0 and remove its pid file.
            server.destroy();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
            assertFalse(pid.exists());
            assertThrows(ConnectException.class, () -> get(port, "/hello/Ann"));
        } finally {
            // Kills the server if an assertion failed first; it has no effect once the process has
            // ended.
            server.destroyForcibly();
        }
    }

    @Test
    void startReturnsWhileTheServerAnswersAndStopEndsIt() throws Exception {
        int port = ExampleApp.freePort();
        Path app = ExampleApp.copy(dir, "/config/http/port = " + port);
        try {
            // the port in use: the server can't start, the start task tells why
            try (ServerSocket busy = new ServerSocket(port)) {
                String out = run(app, "start");
                assertTrue(out.contains("Unable to listen on port " + port) && out.contains("zso exit code 22"), out);
                assertTrue(out.endsWith("CWPZT0601E: The command zero start failed.\nexit 1"), out);
            }

            // With the port free again, start returns once the server answers, while the server
            // keeps running.
            String out = run(app, "start");
            assertTrue(out.contains("servicing requests at http://localhost:" + port + "/"), out);
            assertTrue(out.endsWith("CWPZT0600I: The command zero start completed.\nexit 0"), out);
            assertEquals("Hello from the example application, Bob\n", get(port, "/hello/Bob"));

            // A second start is refused while the first server runs.
            out = run(app, "start");
            assertTrue(out.contains("is already started") && out.endsWith("exit 1"), out);

            out = run(app, "stop");
            assertTrue(out.contains("stopped") && out.endsWith("CWPZT0600I: The command zero stop completed.\nexit 0"), out);
            assertThrows(ConnectException.class, () -> get(port, "/hello/Bob"));

            // A second stop is refused once nothing is running.
            out = run(app, "stop");
            assertTrue(out.contains("is not started") && out.endsWith("exit 1"), out);
        } finally {
            // If a pid file is left behind, the server it names is killed so it cannot outlive the
            // test; trim drops trailing whitespace.
            Path pid = app.resolve(".zero/private/zso/zso.pid");
            if (Files.exists(pid)) {
                ProcessHandle.of(Long.parseLong(new String(Files.readAllBytes(pid)).trim())).ifPresent(ProcessHandle::destroyForcibly);
            }
        }
    }
}
