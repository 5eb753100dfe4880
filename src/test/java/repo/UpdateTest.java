/*
 * Tests the update command with a zero home built in the temporary folder and a second file
 * repository passed as zero.remote.repository. That home's local repository is given the project's
 * core descriptor. The remote repository holds two revisions of a small demo module. The test
 * first runs report-only updates that copy nothing, then copies both revisions. It then checks the
 * copied files and that a repeat run copies nothing. Last, it resolves, runs and packages an
 * application that depends on the demo module, for each revision.
 */
package repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.cli.tasks.utils.ZipUtils;
import support.ExampleCopy;

/**
 * zero update: modules copied from a second ("remote") file repository into the local one, and
 * resolved from there.
 */
class UpdateTest {
    @TempDir
    Path dir;

    /**
     * Builds a descriptor for organisation zero at revision 1.0.0, with one zip publication named
     * after the module and the given dependency XML inside the dependencies element; callers
     * change the revision by replacing the revision="1.0.0" text.
     */
    static String ivy(String module, String dependencies) {
        return "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"" + module + "\" revision=\"1.0.0\"/>"
                + "<publications><artifact name=\"" + module + "\" type=\"zip\"/></publications>"
                + "<dependencies>" + dependencies + "</dependencies></ivy-module>";
    }

    @Test
    void updateCopiesAModuleFromTheRemoteRepositoryAndResolveUsesIt() throws Exception {
        // a zero home of its own, whose local repository holds the core module of this project
        Path home = dir.resolve("home");
        ExampleCopy.copy(Zero.HOME.resolve("config"), home.resolve("config"));
        Path local = home.resolve("repository/default/modules/zero");
        // The copied core descriptor gets the absolute path of the project's 004_zero in place of
        // ${zero.home}/004_zero, so the new home's repository points at the project's core folder.
        Zero.write(local.resolve("zero.core/ivys/ivy-1.0.0.xml"), Files.readString(
                Zero.HOME.resolve("repository/default/modules/zero/zero.core/ivys/ivy-1.0.0.xml"))
                .replace("${zero.home}/004_zero", Zero.HOME.resolve("004_zero").toString()));
        // the remote repository: module zero.demo (a zip of its folder), which needs the core, in revisions 0.9 and 1.0.0
        Path module = dir.resolve("build/zero.demo");
        Zero.write(module.resolve("config/zero.config"), "/config/demo/text = \"from the demo module\"\n");
        Zero.write(module.resolve("app/tasks/demo.groovy"), "def onCliTask() { println \"demo: \" + "
                + "zero.core.context.GlobalContext.zget('/config/demo/text') }\n");
        // The remote repository is laid out as organisation/module with zips and ivys folders.
        Path remote = dir.resolve("remote/zero/zero.demo");
        Files.createDirectories(remote.resolve("zips"));
        for (String rev : new String[]{"0.9", "1.0.0"}) {
            // Both revisions get the same module content; only their descriptors differ in
            // revision.
            ZipUtils.zipDirectory(remote.resolve("zips/zero.demo-" + rev + ".zip").toFile(), module.toFile(),
                    module.getParent().toFile(), true, true, null, "zero.demo");
            Zero.write(remote.resolve("ivys/ivy-" + rev + ".xml"), ivy("zero.demo", "<dependency org=\"zero\" name=\"zero.core\" "
                    + "rev=\"1.0.0\"/>").replace("revision=\"1.0.0\"", "revision=\"" + rev + "\""));
        }
        // The remote repository is passed to the launcher's JVM as a system property, not as a
        // task argument.
        List<String> options = Arrays.asList("-Dzero.remote.repository=" + dir.resolve("remote"));

        Path app = dir.resolve("app");
        Path appIvy = Zero.write(app.resolve("config/ivy.xml"), ivy("app", "<dependency org=\"zero\" name=\"zero.core\" rev=\"1.0.0\"/>"));
        String out = Zero.run(app, home, options, "update", "-report", "zero:zero.*");
        // By default only the newest revision matching the pattern is reported; 0.9 must not
        // appear.
        assertTrue(out.contains("To copy: zero:zero.demo:1.0.0") && !out.contains("0.9") && out.endsWith("exit 0"), out);
        // -versions=2: the two newest revisions, each resolved on its own
        out = Zero.run(app, home, options, "update", "-report", "-versions=2", "zero:zero.*");
        assertTrue(out.contains("To copy: zero:zero.demo:1.0.0") && out.contains("To copy: zero:zero.demo:0.9")
                && out.endsWith("exit 0"), out);
        // Runs with -report only list modules and copy nothing into the local repository.
        assertFalse(Files.exists(local.resolve("zero.demo")));

        out = Zero.run(app, home, options, "update", "-versions=2", "zero:zero.demo");
        assertTrue(out.contains("Copied zero:zero.demo:1.0.0 into the local repository")
                && out.contains("Copied zero:zero.demo:0.9 into the local repository")
                && out.endsWith("exit 0"), out);
        for (String rev : new String[]{"0.9", "1.0.0"}) {
            // Each revision is copied with its zip, the zip's SHA-1 and MD5 checksum files, its
            // descriptor and the descriptor's MD5 file.
            for (String f : new String[]{"zips/zero.demo-" + rev + ".zip", "zips/zero.demo-" + rev + ".zip.sha1",
                    "zips/zero.demo-" + rev + ".zip.md5", "ivys/ivy-" + rev + ".xml", "ivys/ivy-" + rev + ".xml.md5"}) {
                assertTrue(Files.isRegularFile(local.resolve("zero.demo").resolve(f)), f);
            }
        }
        // what the local repository holds is not copied again
        out = Zero.run(app, home, options, "update", "zero:zero.demo");
        assertTrue(out.contains("No module to copy") && out.endsWith("exit 0"), out);

        // the module resolves from the local repository, before the core that it depends on
        Files.writeString(appIvy, ivy("app", "<dependency org=\"zero\" name=\"zero.demo\" rev=\"1.0.0\"/>"));
        assertTrue(Zero.run(app, home, options, "resolve").endsWith("exit 0"));
        // The order puts the demo module before the core it depends on.
        assertEquals("app,zero.demo,zero.core", Zero.resolved(app).getProperty("dependencies"));
        // The module resolves to the zip expanded under the home's expanded folder, per revision,
        // with the module inside a zero.demo folder.
        assertEquals(Zero.canonical(home.resolve("repository/default/expanded/zero/zero.demo-1.0.0/zero.demo")),
                Zero.resolved(app).getProperty("zero.demo"));
        out = Zero.run(app, home, options, "demo");
        // The demo task reads a value that only the module's own zero.config sets, so the module's
        // configuration was loaded.
        assertTrue(out.contains("demo: from the demo module") && out.endsWith("exit 0"), out);
        // a standalone package takes the module from the local repository, not the remote one
        assertTrue(Zero.run(app, home, options, "package", "-standalone").endsWith("exit 0"));
        assertTrue(Zero.has(Zero.entries(app.resolve("export/app-all-1.0.0.zip").toFile()),
                "app/repository/default/modules/zero/zero.demo/zips/zero.demo-1.0.0.zip"));
        // Switching the dependency to 0.9 must move the resolved path to that revision's expanded
        // folder.
        Files.writeString(appIvy, ivy("app", "<dependency org=\"zero\" name=\"zero.demo\" rev=\"0.9\"/>"));
        assertTrue(Zero.run(app, home, options, "resolve").endsWith("exit 0"));
        assertEquals(Zero.canonical(home.resolve("repository/default/expanded/zero/zero.demo-0.9/zero.demo")),
                Zero.resolved(app).getProperty("zero.demo"));
    }
}
