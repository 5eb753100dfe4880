/*
 * Tests EventEngine's handler selection and the per-fire /event scope, using handlers declared in
 * a zero.config written to a temporary folder before each test. Every handler is Recorder, whose
 * methods append to the static calls list what they see in /event. A test fires events and then
 * compares that list with the expected entries, in order. The nested test also checks that a fire
 * inside a handler gets its own scope, and that the scope is gone once the outer fire returns.
 */
package start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;

/**
 * Handler conditions, URI-selector conditions and the /event scope of EventEngine.
 */
class EventEngineTest {
    /**
     * Static because Recorder instances are created by the engine; it is shared by all tests and
     * cleared before each one.
     */
    static final List<String> calls = new ArrayList<String>();

    public static class Recorder {
        /**
         * Joins six /event values with spaces; a missing value appears as the text "null" through
         * string concatenation.
         */
        public void onPing() {
            calls.add(GlobalContext.zget("/event/_name") + " " + GlobalContext.zget("/event/who") + " "
                    + GlobalContext.zget("/event/matchedPath") + " " + GlobalContext.zget("/event/pathInfo") + " "
                    + GlobalContext.zget("/event/id") + " " + GlobalContext.zget("/event/tag"));
        }

        /**
         * Stores a value in its own scope, fires a nested ping, then reads back; "after 1 outer"
         * shows that the nested fire neither replaced nor changed this scope.
         */
        public void onNested() throws Exception {
            GlobalContext.zput("/event/mine", 1L);
            EventEngine.fire("ping", Collections.singletonMap("who", "a"));
            calls.add("after " + GlobalContext.zget("/event/mine") + " " + GlobalContext.zget("/event/who"));
        }
    }

    @BeforeEach
    void load(@TempDir Path dir) throws Exception {
        String handler = "\"handler\": \"start.EventEngineTest$Recorder.class\"";
        Files.createDirectories(dir.resolve(".zero/private"));
        Files.createDirectories(dir.resolve("config"));
        // Configuration loading needs a resolved.properties whose core entry points at the
        // project's 004_zero.
        Files.write(dir.resolve(".zero/private/resolved.properties"),
                ("dependencies=t,core\ncore=" + Paths.get("004_zero").toAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        // Declares four handlers: ping when who is a, ping when the path matches the items
        // selector (with instance data), ping when both listed conditions hold, and nested or pong
        // with no condition.
        Files.write(dir.resolve("config/zero.config"), ("/config/handlers += [\n"
                + "{\"events\": \"ping\", " + handler + ", \"conditions\": \"/event/who == a\"},\n"
                + "{\"events\": \"ping\", " + handler + ", \"conditions\": \"/event/path =~ /items[/{id}|]\", \"instanceData\": {\"tag\": \"t\"}},\n"
                + "{\"events\": \"ping\", " + handler + ", \"conditions\": [\"/event/flag\", \"/event/who == b\"]},\n"
                + "{\"events\": [\"nested\", \"pong\"], " + handler + "}]\n").getBytes(StandardCharsets.UTF_8));
        ConfigLoader.initialize(dir.toString());
        // The static list still holds the previous test's calls.
        calls.clear();
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException when
     * reading the value after the last key, and a key that isn't a String throws
     * ClassCastException.
     */
    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void handlersTakeTheEventsWhoseConditionsHold() throws Exception {
        EventEngine.fire("ping", data("who", "a"));
        EventEngine.fire("ping", data("who", "b"));
        EventEngine.fire("ping", data("who", "b", "flag", true));
        EventEngine.fire("ping", data("path", "/items/7/more"));
        EventEngine.fire("ping", data("path", "/other/7"));
        EventEngine.fire("ping", data("path", "/items/7/more", "who", "b", "flag", true));
        // Trace: who b without flag records nothing, so both list conditions must hold; the path
        // /items/7/more gives matchedPath /items/7, pathInfo /more, id 7 and tag t; /other/7
        // matches nothing; the last fire records twice, and the path values appear only in the
        // selector handler's entry.
        assertEquals(List.of("ping a null null null null", "ping b null null null null",
                "ping null /items/7 /more 7 t", "ping b /items/7 /more 7 t", "ping b null null null null"), calls);

        // The pong handler has no condition, but Recorder has no onPong method.
        assertThrows(NoSuchMethodException.class, () -> EventEngine.fire("pong", null));
        assertThrows(FileNotFoundException.class, () -> EventEngine.fire("none", null, OneDispatcher.INSTANCE));
        // With no handler for the event, OneDispatcher throws while OneOrNoneDispatcher returns
        // the event's scope, which holds _name.
        assertEquals("none", EventEngine.fire("none", null, OneOrNoneDispatcher.INSTANCE).get("_name"));
    }

    @Test
    void eachFireHasItsOwnEventScope() throws Exception {
        Map<String, Object> scope = EventEngine.fire("nested", data("who", "outer"));
        // The nested ping records who a from its own data, not the outer fire's "outer".
        assertEquals(List.of("ping a null null null null", "after 1 outer"), calls);
        assertEquals(1L, scope.get("mine"));
        // The event zone is no longer available once the fire returns, yet the returned map keeps
        // the scope's values.
        assertFalse(GlobalContext.getContext().getZoneRegistry().getZoneHandler("event").isAvailable());
        assertTrue(scope.containsKey("_name"));
    }
}
