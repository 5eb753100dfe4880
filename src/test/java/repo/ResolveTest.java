/*
 * Tests the resolve command against the project's zero home in a separate launcher process. A
 * successful resolve writes .zero/private/resolved.properties, holding the dependency order and
 * the canonical path of each module. A later task run depends on that file. A failing resolve must
 * leave the file absent or unchanged, depending on whether an earlier run wrote it.
 */
package repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * zero resolve: the application's config/ivy.xml against the zero home's local repository.
 */
class ResolveTest {
    @TempDir
    Path dir;

    @Test
    void resolveWritesResolvedPropertiesAndTheApplicationRuns() throws Exception {
        Path app = Zero.copyExample(dir);
        String out = Zero.run(app, "resolve");
        assertTrue(out.endsWith("CWPZT0600I: The command zero resolve completed.\nexit 0"), out);
        Properties resolved = Zero.resolved(app);
        // Dependencies are listed with the application first, followed by the modules it pulls in.
        assertEquals("example,zero.flow,zero.test,zero.core,zero.management.zso", resolved.getProperty("dependencies"));
        // Paths are compared in canonical form, so symbolic links in the temporary or project path
        // do not break the equality.
        assertEquals(Zero.canonical(Zero.HOME.resolve("004_zero")), resolved.getProperty("zero.core"));
        assertEquals(Zero.canonical(Zero.HOME.resolve("008_flow")), resolved.getProperty("zero.flow"));
        assertEquals(Zero.canonical(Zero.HOME.resolve("stubs/zso")), resolved.getProperty("zero.management.zso"));
        assertEquals(Zero.canonical(Zero.HOME), resolved.getProperty("zerohome"));
        // The command's output also reports each module's resolved path.
        assertTrue(out.contains("zero.core: " + resolved.getProperty("zero.core")), out);

        out = Zero.run(app, "hello");
        assertTrue(out.contains("Hello from the example application, task hello"), out);
        assertTrue(out.endsWith("exit 0"), out);
    }

    @Test
    void anUnknownModuleGivesTheResolveError() throws Exception {
        // This application folder holds only an ivy.xml, with a dependency on a module that the
        // local repository lacks.
        Path app = dir.resolve("app");
        Path ivy = Zero.write(app.resolve("config/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"demo\" module=\"app\""
                + " revision=\"1.0\"/><dependencies><dependency org=\"zero\" name=\"nosuch\" rev=\"1.0.0\"/></dependencies></ivy-module>");
        // not resolved yet: the launcher's resolve fails before the task starts
        String out = Zero.run(app, "resolve");
        assertTrue(out.contains("unresolved dependency: zero#nosuch;1.0.0: not found"), out);
        // Both the dependency error and the failure message are expected, with exit code 1, and no
        // properties file is written.
        assertTrue(out.endsWith("CWPZT0601E: The command zero resolve failed.\nexit 1"), out);
        assertFalse(Files.exists(app.resolve(".zero/private/resolved.properties")));

        // resolved before: the task fails and leaves the file as it was
        String good = new String(Files.readAllBytes(ivy)).replace("nosuch", "zero.core");
        Files.write(ivy, good.getBytes());
        // A resolve against zero.core succeeds first, so the properties file exists before the
        // next failure.
        assertTrue(Zero.run(app, "resolve").endsWith("exit 0"));
        Files.write(ivy, good.replace("zero.core", "nosuch").getBytes());
        out = Zero.run(app, "resolve");
        assertTrue(out.contains("The resolve failed. unresolved dependency: zero#nosuch;1.0.0: not found"), out);
        assertTrue(out.endsWith("exit 1"), out);
        // The dependencies from the earlier good resolve survive the failed one.
        assertEquals("app,zero.core", Zero.resolved(app).getProperty("dependencies"));
    }
}
