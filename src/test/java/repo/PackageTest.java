/*
 * Tests the package command end to end, mostly by running the launcher in a separate process
 * through the Zero helpers against a fresh copy of the example application. The helpers read each
 * produced zip as "name mode" strings, and the tests check the expected folders by prefix. One
 * test drives SharedPackaging directly with a Repository limited to one resolve configuration,
 * then checks which per-publication zips appear and that an undeclared configuration makes
 * packaging fail. The standalone test builds the package, unzips it into another folder and runs a
 * task from there, with that folder as its own zero home.
 */
package repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.cli.tasks.SharedPackaging;
import zero.cli.tasks.utils.ZipUtils;

/**
 * zero package: the shared package (a zip per publication) and the standalone one.
 */
class PackageTest {
    /**
     * JUnit injects a new temporary folder for each test method, so the application copies and
     * export folders of one test never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void sharedPackageHoldsTheApplicationLessTheExcludedFolders() throws Exception {
        // The parent folder's name holds a space, plus signs and parentheses, so the command must
        // cope with such characters in the application path.
        Path app = Zero.copyExample(dir.resolve("c++ (apps)"));
        // Plants a file in each folder the package should leave out, and a compiled A.class beside
        // its A.groovy source; only the class file is expected in the zip.
        for (String f : new String[]{"logs/x.log", "export/old.txt", ".zero/private/zones/app.json", "classes/A.groovy",
                "classes/A.class", "java/A.java"}) {
            Zero.write(app.resolve(f), "x");
        }
        // The -exclude option adds app/handlers to the folders left out by default, and the
        // command's name and arguments are echoed in the completion message.
        String out = Zero.run(app, "package", "-exclude=app/handlers");
        assertTrue(out.endsWith("CWPZT0600I: The command zero package -exclude=app/handlers completed.\nexit 0"), out);
        List<String> entries = Zero.entries(app.resolve("export/example-1.0.0.zip").toFile());
        for (String kept : new String[]{"example/config/zero.config", "example/config/ivy.xml",
                "example/app/tasks/hello.groovy", "example/classes/A.class"}) {
            // The trailing space makes the prefix match the whole entry name, because entries are
            // "name mode"; "example/classes/A.class " matches "example/classes/A.class 644" but
            // not "example/classes/A.classx 644".
            assertTrue(Zero.has(entries, kept + " "), kept + " in " + entries);
        }
        for (String left : new String[]{"example/logs", "example/export", "example/.zero/private", "example/classes/A.groovy",
                "example/java", "example/app/handlers"}) {
            // No trailing space here, so any entry under the folder, or the folder entry itself,
            // counts as present.
            assertFalse(Zero.has(entries, left), left + " in " + entries);
        }
    }

    @Test
    void publicationsOfAPlatformKeepOnlyTheirNativesAndUndeclaredConfigurationsFail() throws Exception {
        Path app = dir.resolve("app");
        // Declares three configurations and three publications: a plain zip with no conf, and one
        // native artifact bound to each of the two Linux platforms.
        String ivy = "<ivy-module version=\"2.0\"><info organisation=\"demo\" module=\"app\" revision=\"2.1\"/>"
                + "<configurations><conf name=\"default\"/><conf name=\"x86_64_linux\"/><conf name=\"aarch64_linux\"/></configurations>"
                + "<publications><artifact name=\"app\" type=\"zip\"/><artifact name=\"app-x64\" type=\"native\" conf=\"x86_64_linux\"/>"
                + "<artifact name=\"app-arm\" type=\"native\" conf=\"aarch64_linux\"/></publications></ivy-module>";
        Zero.write(app.resolve("config/ivy.xml"), ivy);
        for (String f : new String[]{"config/zero.config", "app/x.groovy", "lib/common.jar", "lib/x86_64/linux/n.so",
                "lib/aarch64/linux/n.so"}) {
            Zero.write(app.resolve(f), "x");
        }
        Repository repository = new Repository(Zero.HOME.toFile(), app.toFile());
        // Packaging follows this resolve configuration, so only the x86_64_linux native is
        // expected, and the aarch64 one is skipped.
        repository.setResolveConfiguration("x86_64_linux");
        File export = dir.resolve("export").toFile();
        new SharedPackaging(repository, export).createPackage();

        assertFalse(new File(export, "app-arm-2.1.zip").exists());
        List<String> zip = Zero.entries(new File(export, "app-2.1.zip"));
        assertTrue(Zero.has(zip, "app/app/x.groovy") && Zero.has(zip, "app/lib/common.jar"), zip.toString());
        // The main zip keeps the application code and the shared jar but drops every
        // platform-specific lib folder.
        assertFalse(Zero.has(zip, "app/lib/x86_64/linux/") || Zero.has(zip, "app/lib/aarch64/linux/"), zip.toString());
        List<String> x64 = Zero.entries(new File(export, "app-x64-2.1.zip"));
        // The native zip holds the configuration and its own platform's libraries, and neither the
        // app folder nor the other platform's libraries.
        assertTrue(Zero.has(x64, "app-x64/config/zero.config") && Zero.has(x64, "app-x64/lib/x86_64/linux/n.so"), x64.toString());
        assertFalse(Zero.has(x64, "app-x64/app/") || Zero.has(x64, "app-x64/lib/aarch64/linux/"), x64.toString());

        // Rebinds the ARM artifact to sparc_solaris, a configuration missing from the
        // configurations list.
        Zero.write(app.resolve("config/ivy.xml"), ivy.replace("conf=\"aarch64_linux\"/></pub", "conf=\"sparc_solaris\"/></pub"));
        File other = dir.resolve("other").toFile();
        assertThrows(CliException.class, () -> new SharedPackaging(repository, other).createPackage());
        // The failure must come before anything is written: the new export folder is not even
        // created.
        assertFalse(other.exists());
    }

    @Test
    void standalonePackageRunsATaskAfterUnzippingElsewhere() throws Exception {
        // copyExample places the application in dir/example.
        Path app = Zero.copyExample(dir);
        // after a run of zero update in the same zero home (its "remote" repository: the local one)
        String out = Zero.run(app, Zero.HOME, List.of("-Dzero.remote.repository=" + Zero.HOME.resolve("repository/default/modules")),
                "update", "-report", "zero:zero.core");
        assertTrue(out.endsWith("exit 0"), out);
        out = Zero.run(app, "package", "-standalone");
        assertTrue(out.endsWith("exit 0"), out);
        // The standalone package gets "-all" before the revision in its name.
        File zip = app.resolve("export/example-all-1.0.0.zip").toFile();
        List<String> entries = Zero.entries(zip);
        // Entries carry octal modes, so "example/zero 755" requires the launcher script to be
        // stored executable; the zero.core descriptor comes from the preceding update run.
        for (String held : new String[]{"example/zero 755", "example/config/ivy/ivysettings.xml", "example/config/local.properties",
                "example/app/tasks/hello.groovy", "example/004_zero/config/zero.config", "example/stubs/zso/lib/",
                "example/repository/default/modules/zero/zero.core/ivys/ivy-1.0.0.xml"}) {
            assertTrue(Zero.has(entries, held), held + " in " + entries);
        }
        assertFalse(Zero.has(entries, "example/.zero/private"), entries.toString());

        Path elsewhere = dir.resolve("elsewhere");
        // The zip is expanded into a separate folder; the next check shows the launcher's
        // executable mode survives the round trip.
        ZipUtils.expandZip(zip, elsewhere.toFile(), false, true);
        Path unzipped = elsewhere.resolve("example");
        assertTrue(Files.isExecutable(unzipped.resolve("zero")));
        // The unzipped folder is both the application and the zero home, so the task can only run
        // if the package carries everything it needs.
        out = Zero.run(unzipped, unzipped, new java.util.ArrayList<String>(), "hello");
        assertTrue(out.contains("Hello from the example application, task hello"), out);
        assertTrue(out.endsWith("exit 0"), out);
        // zero.core must resolve inside the unzipped package, not to the project's own 004_zero.
        assertEquals(Zero.canonical(unzipped.resolve("004_zero")), Zero.resolved(unzipped).getProperty("zero.core"));
    }
}
