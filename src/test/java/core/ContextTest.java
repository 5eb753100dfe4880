/*
 * Covers the context's URI-addressed store. The first test checks the /app zone, kept as files
 * under .zero/private/zones across a second initialize. The second checks the /app lock and unlock
 * commands across two threads. The last works on a plain Context: '#' fragments, list indexes,
 * defaults, posts, deletes, listings, dumps and command values.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.util.FirstElementArrayList;

class ContextTest {

    @Test
    void appZoneSurvivesANewContext(@TempDir Path dir) throws Exception {
        Path app = CoreApps.app(dir, "", "core=" + CoreApps.CORE);
        ConfigLoader.initialize(app.toString());
        GlobalContext.zput("/app/counter", 5L);
        GlobalContext.zput("/app/orders/data", new HashMap<String, Object>());
        // The text after '#' names a key inside the map stored at /app/orders/data, so the list is
        // held in that map.
        GlobalContext.zput("/app/orders/data#items", new ArrayList<Object>(Arrays.asList("a", "b")));
        // The zone rejects a plain Object; the values stored here are a Long, a Map and a List.
        assertThrows(UnSupportedDataTypeException.class, () -> GlobalContext.zput("/app/bad", new Object()));

        // Initializing again must find the values still there, read back from the counter.json
        // file checked below.
        ConfigLoader.initialize(app.toString());
        assertEquals(5L, (Long) GlobalContext.zget("/app/counter"));
        assertEquals("b", GlobalContext.zget("/app/orders/data#items/1"));
        // zlist gives full paths of direct children only, so /app/orders appears but
        // /app/orders/data doesn't.
        assertEquals(Arrays.asList("/app/counter", "/app/orders"), GlobalContext.zlist("/app"));
        assertTrue(Files.exists(app.resolve(".zero/private/zones/app/counter.json")));
        // a value whose files can't be written is not taken as stored
        Files.createDirectories(app.resolve(".zero/private/zones/app/blocked.json.v"));
        // A directory sits where blocked.json.v would be written, so the put must throw rather
        // than report success.
        assertThrows(IllegalStateException.class, () -> GlobalContext.zput("/app/blocked", 1L));
        // After invalidate, the counter stored above is gone from the zone.
        GlobalContext.zpost("/app#invalidate", true);
        assertNull(GlobalContext.zget("/app/counter"));
    }

    @Test
    void lockHoldsOtherThreadsUntilUnlock(@TempDir Path dir) throws Exception {
        Path app = CoreApps.app(dir, "", "core=" + CoreApps.CORE);
        ConfigLoader.initialize(app.toString());
        // The main thread holds the lock on "key", so the other thread blocks in its own lock
        // call. The 300 ms wait proves it hasn't reached countDown. After the main unlock it gets
        // the lock within 5 s, then releases it, so the key is free after join.
        GlobalContext.zpost("/app#lock", "key");
        CountDownLatch locked = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            GlobalContext.zpost("/app#lock", "key");
            locked.countDown();
            GlobalContext.zpost("/app#unlock", "key");
        });
        other.start();
        assertFalse(locked.await(300, TimeUnit.MILLISECONDS));
        GlobalContext.zpost("/app#unlock", "key");
        assertTrue(locked.await(5, TimeUnit.SECONDS));
        other.join();
        // An unknown command after '#' throws.
        assertThrows(RuntimeException.class, () -> GlobalContext.zpost("/app#nosuchcommand", "key"));
    }

    @Test
    void uriRules() {
        Context ctx = new Context();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("java.util.Date", "converter");
        map.put("list", new ArrayList<Object>(Arrays.asList(10L, 20L)));
        ctx.zput("/config/m", map);
        // A fragment key may contain dots, as in java.util.Date. A '/' after a key indexes the
        // list, so list/1 is 20.
        assertEquals("converter", ctx.zget("/config/m#java.util.Date"));
        assertEquals(20L, (Long) ctx.zget("/config/m#list/1"));
        // "#*" returns the stored map itself, not a copy. Index 2 is past the end of the two-item
        // list, so zcontains is false.
        assertSame(map, ctx.zget("/config/m#*"));
        assertEquals("dflt", ctx.zget("/config/m#missing", "dflt"));
        assertFalse(ctx.zcontains("/config/m#list/2"));

        // The fragment "a/b" lands in the map as the single key "a/b".
        ctx.zput("/config/m#a/b", "slash key");
        assertEquals("slash key", map.get("a/b"));
        // Posting a list appends its elements and posting a value appends it: [10, 20] plus [30,
        // 40] plus 50. Posting to an empty path creates a one-item list.
        ctx.zpost("/config/m#list", Arrays.asList(30L, 40L));
        ctx.zpost("/config/m#list", 50L);
        assertEquals(Arrays.asList(10L, 20L, 30L, 40L, 50L), map.get("list"));
        ctx.zpost("/config/posted", "one");
        assertEquals(Arrays.asList("one"), ctx.zget("/config/posted"));
        ctx.zdelete("/config/m#list");
        assertFalse(map.containsKey("list"));

        // For a FirstElementArrayList, zget returns the first element, while "#*" returns the
        // whole list.
        List<String> header = new FirstElementArrayList<String>();
        header.add("first");
        header.add("second");
        ctx.zput("/config/h/Accept", header);
        assertEquals("first", ctx.zget("/config/h/Accept"));
        assertSame(header, ctx.zget("/config/h/Accept#*"));

        // With false, zlist names children relative to /config, while zlistAll descends to leaves
        // such as h/Accept. zdelete with true removes the subtree.
        assertEquals(Arrays.asList("h", "m", "posted"), ctx.zlist("/config", false));
        assertEquals(Arrays.asList("/config/h/Accept"), ctx.zlist("/config/h"));
        assertEquals(Arrays.asList("h/Accept", "m", "posted"), ctx.zlistAll("/config", false));
        ctx.zdelete("/config/h", true);
        assertFalse(ctx.zcontains("/config/h/Accept"));
        assertTrue(ctx.zdump("/config").contains("/config/posted = [one]"));

        // A command value handles access to its path: get computes the result from uri.getPath(),
        // which is "lazy" here. Because put returns the value, the command stays in place. A plain
        // BaseCommandImpl, as at /config/plain, is simply replaced by the next put.
        ctx.zput("/config/lazy", new BaseCommandImpl() {
            public <T> T get(ParsedURI uri) {
                return (T) ("computed for " + uri.getPath());
            }

            public <T, V> T put(ParsedURI uri, V value) {
                return (T) value; // handled: the command stays
            }
        });
        ctx.zput("/config/lazy", "replacement");
        assertEquals("computed for lazy", ctx.zget("/config/lazy"));
        ctx.zput("/config/plain", new BaseCommandImpl());
        ctx.zput("/config/plain", "replaced");
        assertEquals("replaced", ctx.zget("/config/plain"));

        // An unknown zone and a path without a leading slash are both rejected.
        assertThrows(IllegalArgumentException.class, () -> ctx.zget("/nosuchzone/x"));
        assertThrows(IllegalArgumentException.class, () -> ctx.zget("config/x"));
    }
}
