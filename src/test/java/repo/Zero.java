package repo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import support.ExampleCopy;

/**
 * The repository tasks as a user runs them: zero.core.Main in a process of its own, with a zero
 * home (ZERO_HOME, as the launcher sets it).
 */
final class Zero {
    /** the project: the zero home of the launcher */
    static final Path HOME = Paths.get("").toAbsolutePath();

    /** Copies example/app and example/config (not resolved) into dir/example. */
    static Path copyExample(Path dir) throws IOException {
        return ExampleCopy.of(dir, "app", "config");
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs zero (jvmOptions first, "-D..." and such) to its end: its output, then "exit N". */
    static String run(Path app, Path home, List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.add("zero.core.Main");
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
        pb.environment().put("ZERO_HOME", home.toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out + "exit " + p.exitValue();
    }

    static String run(Path app, String... args) throws Exception {
        return run(app, HOME, new ArrayList<String>(), args);
    }

    static Properties resolved(Path app) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(app.resolve(".zero/private/resolved.properties"))) {
            p.load(in);
        }
        return p;
    }

    static String canonical(Path path) throws IOException {
        return path.toFile().getCanonicalPath();
    }

    /** The entries of a zip, each as "name mode" (octal Unix mode). */
    static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (Enumeration<ZipArchiveEntry> e = zipFile.getEntries(); e.hasMoreElements();) {
                ZipArchiveEntry entry = e.nextElement();
                names.add(entry.getName() + " " + Integer.toOctalString(entry.getUnixMode() & 0777));
            }
        }
        return names;
    }

    static boolean has(List<String> entries, String prefix) {
        return entries.stream().anyMatch(e -> e.startsWith(prefix));
    }
}
