/*
 * Checks the logging classes. LogFormatter has a two-line layout and prints more or less of an
 * exception chain depending on its ExceptionFormat. ConsoleFormatter has a short form.
 * LoggingConfigurator, run with -d and -logfile, writes FINE messages and captured stdout to the
 * trace file, while the console on stderr shows only the messages.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.ParsedArgs;
import zero.core.logging.ConsoleFormatter;
import zero.core.logging.LogFormatter;
import zero.core.logging.LogHelper;
import zero.core.logging.LoggingConfigurator;
import zero.core.logging.LoggingOutputStream;
import zero.core.logging.StdOutErrLevels;

class LoggingTest {

    /**
     * Builds a record whose {0} is filled with "there" and whose source is a.B::m.
     */
    private static LogRecord record(Level level, Throwable thrown) {
        LogRecord r = new LogRecord(level, "Hello {0}");
        r.setParameters(new Object[]{"there"});
        r.setSourceClassName("a.B");
        r.setSourceMethodName("m");
        r.setThrown(thrown);
        return r;
    }

    @Test
    void formatterLayouts() {
        Throwable thrown = new RuntimeException("outer", new IllegalStateException("inner"));
        String full = new LogFormatter(LogFormatter.ExceptionFormat.FULL).format(record(Level.INFO, thrown));
        // FULL output is a timestamp, class::method and thread name, then a tab, the level and the
        // bracketed message, then the whole exception chain including its Caused by.
        assertTrue(full.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d a\\.B::m Thread-\\d+\n\tINFO \\[ Hello there \\]\n"
                + "java.lang.RuntimeException: outer.*Caused by: java.lang.IllegalStateException: inner.*"), full);
        // ROOT prints only the innermost cause. The default formatter leaves the cause out.
        String root = new LogFormatter(LogFormatter.ExceptionFormat.ROOT).format(record(Level.INFO, thrown));
        assertTrue(root.contains("java.lang.IllegalStateException: inner") && !root.contains("outer"), root);
        assertFalse(new LogFormatter().format(record(Level.INFO, thrown)).contains("inner"));

        String nl = System.lineSeparator();
        // The console form is the bare message for INFO, and "LEVEL: message" for other levels
        // such as FINE.
        assertEquals("Hello there" + nl, new ConsoleFormatter().format(record(Level.INFO, null)));
        assertEquals("FINE: Hello there" + nl, new ConsoleFormatter().format(record(Level.FINE, null)));
    }

    @Test
    void configuratorSendsDebugAndStdoutToTheTraceFile(@TempDir Path dir) throws Exception {
        File trace = dir.resolve("trace.log").toFile();
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            // stderr is swapped for a buffer so the console output can be checked. The finally
            // block restores it and rereads the default logging configuration, so later tests see
            // the usual setup.
            System.setErr(new PrintStream(console, true));
            // Both static fields are set before the configurator is constructed. The args ask for
            // debug level (-d), a trace file path and the task hello.
            LoggingConfigurator._parsedArgs = new ParsedArgs(new String[]{"-d", "-logfile=" + trace, "hello"});
            LoggingConfigurator._logProps = new File(CoreApps.CORE, "config/logging.properties");
            new LoggingConfigurator();

            Logger logger = Logger.getLogger("core.test", "zero.kernel.messages");
            // UNABLE_DELETE is a key in the zero.kernel.messages bundle, expected as "Unable to
            // delete /x". The FINEST message must not appear, because -d lets FINE through but not
            // FINEST.
            LogHelper.log(logger, Level.FINE, "core.Test", "run", "UNABLE_DELETE", "/x");
            LogHelper.log(logger, Level.FINEST, "core.Test", "run", "not logged at -d");
            // Lines printed to this stream are logged at the STDOUT level; the assertions expect
            // them in the trace file but not on the console.
            PrintStream out = LoggingOutputStream.createPrintStream(StdOutErrLevels.STDOUT);
            out.println("captured line");
            // Resetting the LogManager closes its handlers, so the trace file is complete before
            // it is read.
            LogManager.getLogManager().reset();
        } finally {
            System.setErr(err);
            LogManager.getLogManager().readConfiguration();
        }
        String text = new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("core.Test::run Thread-"), text);
        assertTrue(text.contains("\tFINE [ Unable to delete /x ]"), text);
        assertTrue(text.contains("captured line"), text);
        assertFalse(text.contains("not logged"), text);
        String shown = console.toString();
        assertTrue(shown.contains("FINE: Unable to delete /x"), shown);
        assertFalse(shown.contains("captured line"), shown);
    }
}
