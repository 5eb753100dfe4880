/*
 * Tests zero test from outside by starting it as a child process, plus the filter, TestUtils and
 * TaskTester classes called inside this JVM. buildApp runs once for the class: it copies the
 * example, adds a failing PHPT file and a non-test Helper class, writes resolved.properties with
 * the core, zero.test and zerohome entries, and compiles every source in java/example into
 * classes. zero starts the launcher with the app copy as working directory and returns its output.
 * The in-JVM tests load the same copy through ConfigLoader into GlobalContext, and files a test
 * writes there, such as the handler appended to zero.config, stay for the tests that follow.
 */
package zerotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.runner.Description;

import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.test.TaskTester;
import zero.test.TestUtils;
import zero.test.filters.ClassListTestFilter;
import zero.test.filters.RegexTestFilter;
import support.ExampleCopy;

/**
 * zero test as a user runs it (zero.core.Main in a process of its own) in a copy of the example
 * application: its Java tests compiled into classes/, its PHPT tests, a failing PHPT test and a
 * class that is no test; the zero home is a launcher script on this JVM's class path.
 */
class TestTaskTest {
    /**
     * Static, so one directory serves every test in the class and buildApp fills it only once.
     */
    @TempDir
    static Path dir;
    static Path app;

    @BeforeAll
    static void buildApp() throws Exception {
        app = ExampleCopy.of(dir, "app", "config", "java", "tests");
        // The script prints 2 where 3 is expected, so this PHPT test fails and leaves a diff under
        // reports/phpt.
        Files.write(app.resolve("tests/bad.phpt"), "--TEST--\nbad\n--FILE--\n<?php echo 1 + 1; ?>\n--EXPECT--\n3\n".getBytes());
        // Compiled with the others, but its name does not end in Test, so the default class list
        // must skip it.
        Files.write(app.resolve("java/example/Helper.java"), "package example; public class Helper {}".getBytes());
        Path home = Files.createDirectories(dir.resolve("home"));
        Path launcher = home.resolve("zero");
        // A /bin/sh script that execs this JVM's java with this JVM's class path, so the child
        // runs the same classes; the tests need a system with /bin/sh.
        Files.write(launcher, ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' zero.core.Main \"$@\"\n").getBytes());
        // ProcessBuilder runs the script directly, which needs the execute bit.
        launcher.toFile().setExecutable(true);
        Path resolved = app.resolve(".zero/private/resolved.properties");
        Files.createDirectories(resolved.getParent());
        // zerohome names the folder holding the launcher; taskTesterFailsWithoutALauncher shows
        // TaskTester looks there for zero.
        Files.write(resolved, ("dependencies=example,core,zero.test\ncore=" + Paths.get("004_zero").toAbsolutePath()
                + "\nzero.test=" + Paths.get("011_test").toAbsolutePath() + "\nzerohome=" + home + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // This JVM's class path lets the example tests compile against JUnit and the zero.test
        // classes.
        List<String> javac = new ArrayList<String>(Arrays.asList("-cp", System.getProperty("java.class.path"), "-d",
                app.resolve("classes").toString()));
        try (Stream<Path> sources = Files.list(app.resolve("java/example"))) {
            javac.addAll(sources.map(Path::toString).collect(Collectors.toList()));
        }
        // With null streams the compiler reports errors on stderr; any status but 0 stops the
        // whole class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
    }

    /** Runs zero in the application to its end; returns its output, with the exit code on the last line. */
    static String zero(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(dir.resolve("home/zero").toString()));
        command.addAll(Arrays.asList(args));
        // The app copy is the working directory, and stderr is merged into stdout so the output is
        // one ordered text.
        ProcessBuilder pb = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
        // The child gets no ZERO_HOME, whatever this JVM's environment holds.
        pb.environment().remove("ZERO_HOME");
        Process p = pb.start();
        // All output is read before waitFor, which drains the pipe so a chatty child cannot block
        // on a full buffer; readAllBytes returns only when the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child is still running after 120 seconds the assertion fails here, before
        // exitValue could throw.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out + "exit " + p.exitValue();
    }

    @Test
    void runsEveryTestAndFailsWhenOneFails() throws Exception {
        // 7 = five Java test methods and two PHPT files; 5 pass, while failsOnPurpose and bad.phpt
        // fail.
        String out = zero("test");
        for (String line : new String[]{"PASS greetingIsConfigured(example.HelloTest)",
                "FAIL failsOnPurpose(example.FailingTest): one plus one expected:<3> but was:<2>",
                // TaskTester: zero hello and zero nosuchtask as processes
                "PASS helloSucceeds(example.HelloTaskTest)", "PASS unknownTaskFails(example.HelloTaskTest)",
                // TestUtils.sendTestRequest: a handler's exception thrown in the test
                "PASS handlerErrorIsThrownHere(example.FailHandlerTest)",
                "PASS hello.phpt(tests)", "FAIL bad.phpt(tests): FAIL bad.phpt (1); see " + app.toRealPath() + "/reports/phpt/tests/bad.diff"}) {
            // The trailing newline makes each expected line match up to its end, not as the start
            // of a longer line.
            assertTrue(out.contains(line + "\n"), line + " in\n" + out);
        }
        assertTrue(out.contains("\nTests run: 7, passed: 5, failed: 2, skipped: 0 ("), out);
        // the default /config/test/classes leaves out a class whose name doesn't end in Test
        assertFalse(out.contains("Helper"), out);
        assertTrue(out.endsWith("CWPZT0601E: The command zero test failed.\nexit 1"), out);
        assertTrue(Files.exists(app.resolve("reports/phpt/tests/bad.diff")));
    }

    @Test
    void runsOnlyTheNamedClass() throws Exception {
        String out = zero("test", "example.HelloTest");
        // The named class's result must be the first line of output, and the totals count that one
        // test only.
        assertTrue(out.startsWith("PASS greetingIsConfigured(example.HelloTest)\nTests run: 1, passed: 1, failed: 0"), out);
        assertTrue(out.endsWith("CWPZT0600I: The command zero test example.HelloTest completed.\nexit 0"), out);
    }

    @Test
    void filtersGoByTheClassOrSuiteName() {
        // JUnit 4 reads a display name of the form method(class), so method has class a.b.CTest
        // and phpt has class tests/more.
        Description method = Description.createSuiteDescription("m(a.b.CTest)");
        Description clazz = Description.createSuiteDescription("a.b.CTest");
        clazz.addChild(method);
        Description phpt = Description.createSuiteDescription("x.phpt(tests/more)");
        Description broken = Description.createSuiteDescription("a.b.Broken");

        // By these assertions an entry matches the simple class name or the whole class part:
        // CTest matches a.b.CTest, tests/more matches the PHPT, but b.CTest matches nothing.
        ClassListTestFilter list = new ClassListTestFilter(Arrays.asList("CTest", "tests/more"));
        assertTrue(list.shouldRun(method) && list.shouldRun(clazz) && list.shouldRun(phpt));
        assertFalse(list.shouldRun(broken) || new ClassListTestFilter(Arrays.asList("b.CTest")).shouldRun(method));

        // Each pattern is matched against the class name; a suite runs when any child matches, so
        // all fails with only the PHPT child and passes once CTest is added.
        RegexTestFilter regex = new RegexTestFilter(Arrays.asList(".*Test", "a\\.b\\.Bro.*"));
        assertTrue(regex.shouldRun(method) && regex.shouldRun(broken));
        Description suite = Description.createSuiteDescription("all");
        suite.addChild(phpt);
        assertFalse(regex.shouldRun(suite));
        suite.addChild(clazz);
        assertTrue(regex.shouldRun(suite));
    }

    @Test
    void sendTestRequestThrowsAHandlersCheckedExceptionAsItIs() throws Throwable {
        // The handler throws a checked IOException; the appended entry routes GET /io to it, and
        // this change stays in config for later tests.
        Files.write(app.resolve("app/handlers/io.groovy"), "def onGET() { throw new IOException('io failed') }".getBytes());
        Files.write(app.resolve("config/zero.config"), ("\n/config/handlers += [{\"events\": \"GET\", \"handler\": "
                + "\"app/handlers/io.groovy\", \"conditions\": \"/request/path == /io\"}]\n").getBytes(), StandardOpenOption.APPEND);
        ConfigLoader.initialize(app.toString());
        // Port 0 makes the system pick a free port; the socket closes at the end of the block so
        // the server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            GlobalContext.zput("/config/http/port", (long) s.getLocalPort());
        }
        new ChannelFrameworkAdapter().onStartDaemon();
        try {
            URL url = new URL("http://127.0.0.1:" + GlobalContext.zget("/config/http/port") + "/io");
            // The handler's IOException must come out as itself, with its own message, not
            // wrapped.
            IOException e = assertThrows(IOException.class, () -> TestUtils.sendTestRequest((HttpURLConnection) url.openConnection()));
            assertEquals("io failed", e.getMessage());
        } finally {
            ChannelFrameworkAdapter.stop(1000);
        }
    }

    @Test
    void taskTesterFailsWithoutALauncher() throws Exception {
        ConfigLoader.initialize(app.toString());
        // dir holds no zero file, so TaskTester finds no launcher there.
        GlobalContext.zput("/config/zerohome", dir.toString());
        RuntimeException e = assertThrows(RuntimeException.class, () -> new TaskTester().runForSuccess("hello"));
        // The message sits two causes down, and carries the real path, which differs from dir when
        // the temp folder lies behind a symbolic link.
        assertEquals("No zero launcher in the zero home: " + dir.toRealPath().resolve("zero"), e.getCause().getCause().getMessage());
    }
}
