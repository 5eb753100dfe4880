/*
 * Checks URI selector matching with Parser, and file lookup through VDirectory, where the
 * application's files are found before those of its dependency.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.selector.Parser;
import zero.core.selector.ResultTuple;
import zero.core.utils.VDirectory;

class SelectorAndVDirectoryTest {

    @Test
    void selectorMatchesNamedAndPositionalParts() {
        // Pattern /orders/{id:digit}/{}[/{item}|] against /orders/12/x/y/rest/more gives id=12 and
        // the unnamed part x. The optional group takes y as item. The rest, /rest/more, is path
        // info, and the matched URI is /orders/12/x/y.
        ResultTuple r = new Parser("/orders/{id:digit}/{}[/{item}|]").parse().match("/orders/12/x/y/rest/more");
        assertEquals("12", r.getNamedMatches().get("id"));
        assertEquals("y", r.getNamedMatches().get("item"));
        assertEquals(Arrays.asList("x"), r.getPositionalMatches());
        assertEquals("/rest/more", r.getPathInfo());
        assertEquals("/orders/12/x/y", r.getMatchedURI());

        // The digit type rejects "ab", and a pattern with an unclosed bracket fails to parse.
        assertFalse(new Parser("/orders/{id:digit}").parse().match("/orders/ab").matches());
        assertThrows(RuntimeException.class, () -> new Parser("/orders[/{id}").parse());
    }

    @Test
    void appFilesComeBeforeDependencyFiles(@TempDir Path dir) throws Exception {
        Path app = CoreApps.app(dir, "", "lib=../lib");
        CoreApps.write(app, "app/views/page.txt", "app");
        CoreApps.write(dir, "lib/app/views/page.txt", "lib");
        CoreApps.write(dir, "lib/app/views/other.txt", "lib");
        CoreApps.write(dir, "lib/app/tasks/hello.groovy", "lib");
        ConfigLoader.initialize(app.toString());

        // page.txt exists in both modules, and the app's copy wins. hello is found only in lib,
        // under .groovy, the second extension in the list.
        assertEquals(app.resolve("app/views/page.txt").toFile(), VDirectory.getVFile("app/views/page.txt"));
        assertEquals(new File(dir.toFile().getCanonicalPath(), "lib/app/tasks/hello.groovy"),
                VDirectory.getVFile("app/tasks/hello", Arrays.asList(".gt", ".groovy")));
        assertNull(VDirectory.getVFile("app/views/none.txt"));
        List<String> names = new ArrayList<String>();
        for (File f : VDirectory.listFiles("app/views")) {
            // Three parents up from a file at <module>/app/views gives the module folder, app or
            // lib. lib's page.txt is hidden by the app's, so the listing holds other.txt from lib
            // and page.txt from app.
            names.add(f.getName() + "@" + f.getParentFile().getParentFile().getParentFile().getName());
        }
        names.sort(null);
        assertEquals(Arrays.asList("other.txt@lib", "page.txt@app"), names);
    }
}
