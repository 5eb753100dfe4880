/*
 * Runs the launcher inside this JVM through Main.run, against a fresh copy of the example's app
 * and config folders in each test's own temp directory. copyExample writes the resolved.properties
 * file before any run, so every run finds its module list and the core folder without resolving
 * anything. zero sends System.out and System.err into one buffer, so their lines keep the order
 * written, and it leaves the exit status in the field code. Tests then check the captured text,
 * the status and the files a run leaves behind.
 */
package start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.LogManager;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.Main;
import support.ExampleCopy;

/**
 * The launcher's jobs, run in this JVM on a copy of the example application.
 */
class MainTest {
    /**
     * A new directory for each test method, so values one test leaves in its app copy, such as the
     * counter, do not reach another test.
     */
    @TempDir
    Path dir;
    Path app;
    /**
     * Status of the latest zero call; each call overwrites it, so check it before calling zero
     * again.
     */
    int code;

    @BeforeEach
    void copyExample() throws IOException {
        app = ExampleCopy.of(dir, "app", "config");
        // The core path is made absolute against the JVM's working directory, so the tests must
        // run from the folder that holds 004_zero.
        Path resolved = app.resolve(".zero/private/resolved.properties");
        Files.createDirectories(resolved.getParent());
        Files.write(resolved, ("dependencies=example,core\ncore=" + Paths.get("004_zero").toAbsolutePath() + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Runs zero with args; returns what it wrote to stdout and stderr, the exit code in code. */
    String zero(String... args) throws IOException {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One autoflushing stream for both out and err, so messages from the two appear in the
        // order they were written.
        PrintStream both = new PrintStream(bytes, true, "UTF-8");
        try {
            System.setOut(both);
            System.setErr(both);
            // The status comes back as a return value, which the assertions read from code.
            code = Main.run(app.toString(), args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            // Resets the JVM's logging setup, so a level or log file chosen by one run (-d,
            // -loglevel, -logfile) does not carry over into the next call.
            LogManager.getLogManager().readConfiguration();
        }
        return bytes.toString("UTF-8");
    }

    @Test
    void runsTaskScriptsAndFailsOnAMissingTask() throws IOException {
        String out = zero("hello", "a");
        assertEquals(0, code, out);
        assertTrue(out.contains("Hello from the example application, task hello, arguments [a]"), out);
        // FINE lines stay hidden unless -d or -v is given.
        assertTrue(out.contains("hello ran") && !out.contains("FINE:"), out);
        // CWPZT0600I marks a command that completed; the failing runs below expect CWPZT0601E
        // instead.
        assertTrue(out.contains("CWPZT0600I"), out);

        out = zero("nosuchtask");
        assertEquals(1, code, out);
        assertTrue(out.contains("No implementation found for task nosuchtask"), out);
        assertTrue(out.contains("CWPZT0601E"), out);

        // An unknown option fails like a missing task, with status 1 and the same failure message.
        out = zero("-x", "hello");
        assertEquals(1, code, out);
        assertTrue(out.contains("Unknown option: -x") && out.contains("CWPZT0601E"), out);
    }

    @Test
    void runsSubTaskScripts() throws IOException {
        // With sub after hello, the sub-task script runs instead of hello's own and is given every
        // argument after hello, sub included.
        String out = zero("hello", "sub", "b");
        assertEquals(0, code, out);
        assertTrue(out.contains("Sub-task sub of task hello, arguments [sub, b]"), out);
        assertFalse(out.contains("Hello from"), out);
    }

    @Test
    void appZoneKeepsValuesBetweenRuns() throws IOException {
        // The second run must print 1, the count the first run left behind.
        assertTrue(zero("counter").contains("Previous count: 0"));
        String out = zero("counter");
        assertTrue(out.contains("Previous count: 1"), out);
        assertEquals(0, code, out);
    }

    @Test
    void optionsChangeTheLogOutput() throws IOException {
        String out = zero("-d", "hello");
        assertTrue(out.contains("FINE: a debug line, shown with -d or -v"), out);

        Path trace = dir.resolve("trace.log");
        // The trace file carries the script path and method name of each record, and its INFO
        // lines in brackets.
        out = zero("-logfile=" + trace, "hello");
        String text = new String(Files.readAllBytes(trace), StandardCharsets.UTF_8);
        assertTrue(text.contains("app.tasks.hello.groovy::onCliTask") && text.contains("INFO [ hello ran ]"), text);

        // -G overrides a config value for this run; at WARNING the INFO line hello ran is dropped
        // while the greeting still shows.
        out = zero("-G=/config/example/greeting=Hi", "-loglevel=WARNING", "hello");
        assertTrue(out.contains("Hi, task hello") && !out.contains("hello ran"), out);
    }

    @Test
    void runThatCantStartExitsWithTheStatusItLogs() throws IOException {
        // HTTPS without /config/https/sslconfig: the server does not start, no port is opened
        String out = zero("-G=/config/http/port=20032", "-G=/config/https/port=20033", "run");
        // The same 14 must be both the returned status and the text written to logs/zsoExit.log.
        assertEquals(14, code, out);
        assertEquals("ExitStatus: 14\n", new String(Files.readAllBytes(app.resolve("logs/zsoExit.log")), StandardCharsets.UTF_8));
    }

    @Test
    void gcMissHandlerFillsADeferredValueOnFirstRead() throws IOException {
        String out = zero("lazy");
        assertEquals(0, code, out);
        // (?s) lets \s+ and .* cross lines; the pattern fixes the order, so gcMiss shows once,
        // before the first read, and the second read gets the same value with no second gcMiss.
        assertTrue(out.matches("(?s)gcMiss for /tmp/greeting\\s+First read: greeting filled on first read\\s+"
                + "Second read: greeting filled on first read\\s+CWPZT0600I.*"), out);
    }

    @Test
    void loadsAHandlerClassFromTheApplicationsClasses() throws IOException {
        // The class is compiled straight into the app's classes folder; getSystemJavaCompiler
        // gives null on a runtime without a compiler, so this test needs a JDK.
        Path source = Files.createDirectories(dir.resolve("java/mine")).resolve("Task.java");
        Files.write(source, "package mine; public class Task { public void onCliTask() { System.out.println(\"mine ran\"); } }"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", app.resolve("classes").toString(),
                source.toString()));
        // APPEND keeps the example's config, and += adds a handler that routes the cliTask event
        // for task mine to the compiled class.
        Files.write(app.resolve("config/zero.config"), ("/config/handlers += [{\"events\": \"cliTask\", "
                + "\"handler\": \"mine.Task.class\", \"conditions\": \"/event/task == mine\"}]\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        String out = zero("mine");
        assertEquals(0, code, out);
        assertTrue(out.contains("mine ran"), out);
    }
}
