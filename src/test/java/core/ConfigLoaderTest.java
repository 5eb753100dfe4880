/*
 * Checks ConfigLoader.initialize on applications that CoreApps writes to a temp folder. The first
 * test covers how the app's config, its include and the lib dependency's config combine in
 * GlobalContext. The second covers how syntax, include and variable errors are reported as
 * file:line:column.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

class ConfigLoaderTest {

    @Test
    void loadsTheAppThenItsDependencies(@TempDir Path dir) throws Exception {
        // The lib's fromLib uses ${name}, a variable set only in the app's file. The expected
        // "world" shows that app variables are visible when the lib loads.
        CoreApps.write(dir, "lib/config/zero.config",
                "/config/shared = \"lib\"\n"
                + "/config/list += [2]\n"
                + "/config/map += {a: \"lib\", b: 2.5}\n"
                + "/config/fromLib = ${name}\n");
        // The app assigns name twice; both the greeting and fromLib resolve to "world", so the
        // second assignment doesn't replace the first. "lib=../lib" puts the lib module beside the
        // app.
        Path app = CoreApps.app(dir,
                "# the app\n"
                + "name = \"world\"\n"
                + "name = \"ignored\"\n"
                + "/config/greeting = \"hello ${name} from ${/config/name}\"\n"
                + "/config/shared = \"app\"\n"
                + "/config/list += [1]\n"
                + "/config/map += {a: \"app\"}\n"
                + "@include \"more.config\" {part: \"included\"}\n",
                "lib=../lib");
        CoreApps.write(app, "config/more.config", "/config/part = \"${part}\"\n");

        ConfigLoader.initialize(app.toString());

        // The expected text shows ${/config/name} resolving to "app".
        assertEquals("hello world from app", GlobalContext.zget("/config/greeting"));
        assertEquals("app", GlobalContext.zget("/config/shared"));
        // With +=, the app's [1] comes before the lib's [2], giving [1, 2]. Whole numbers come
        // back as Long.
        assertEquals(Arrays.asList(1L, 2L), GlobalContext.zget("/config/list"));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("a", "app");
        map.put("b", 2.5);
        // The map merge keeps the app's a and adds the lib's b; 2.5 is read as a Double.
        assertEquals(map, GlobalContext.zget("/config/map"));
        assertEquals("included", GlobalContext.zget("/config/part"));
        assertEquals("world", GlobalContext.zget("/config/fromLib"));
        // The dependency list runs app first, then lib, and the root is stored as a canonical
        // path.
        assertEquals(Arrays.asList("app", "lib"), GlobalContext.zget("/config/dependencies"));
        assertEquals(app.toFile().getCanonicalPath(), GlobalContext.zget("/config/root"));
    }

    @Test
    void reportsErrorsWithFileAndLine(@TempDir Path dir) throws Exception {
        Path app = CoreApps.app(dir, "/config/a = 1\n/config/b = [1, 2\n/config/c = 3\n");
        RuntimeException e = assertThrows(RuntimeException.class, () -> ConfigLoader.initialize(app.toString()));
        assertTrue(e.getMessage().startsWith(app.resolve("config/zero.config") + ":3:1:"), e.getMessage());

        CoreApps.write(app, "config/zero.config", "/config/a = 1\n@include \"missing.config\"\n");
        e = assertThrows(RuntimeException.class, () -> ConfigLoader.initialize(app.toString()));
        assertTrue(e.getMessage().contains("zero.config:2:"), e.getMessage());

        CoreApps.write(app, "config/zero.config", "/config/a = \"${undefined}\"\n");
        e = assertThrows(RuntimeException.class, () -> ConfigLoader.initialize(app.toString()));
        assertTrue(e.getMessage().contains("zero.config:1:"), e.getMessage());
    }
}
