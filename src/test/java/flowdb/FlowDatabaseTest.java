/*
 * Tests flow-instance persistence at three levels: the Manager data API on an in-memory Derby
 * database, the JDBCFlowContextManager store called directly, and the example application run as
 * separate zero.core.Main processes whose instances must survive server restarts. The in-JVM tests
 * call configure before any Manager.create, so that ConfigLoader already holds the /config/db
 * entry, and then load the table from ddl(). The process test starts and stops servers through
 * serve and stop. Between runs it checks the table with the flowdb list task, so each step depends
 * on the rows the previous one left.
 */
package flowdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowStateTransition;
import zero.assemble.flow.manager.impl.JDBCFlowContextManager;
import zero.core.config.ConfigLoader;
import zero.data.Manager;
import support.ExampleCopy;

/**
 * Flow instances in a database: zero.data.Manager over the Data API, JDBCFlowContextManager's
 * rules in this JVM, and the example application on embedded Derby across zero run restarts.
 */
class FlowDatabaseTest {
    /**
     * Global override given to each zero process that should keep flow instances in the database.
     * The -G argument sets the flowContextManager key to the JDBC store's class name. The flowdb
     * create run goes without it.
     */
    static final String STORE = "-G=/config/assemble/flow/flowContextManager=" + JDBCFlowContextManager.class.getName();

    /**
     * Under JUnit's default per-method lifecycle, each test gets a fresh folder, so app trees and
     * server output files never mix between tests.
     */
    @TempDir
    Path dir;

    /**
     * Reads the table script bundled beside the flow manager and passes the whole text to
     * Manager.update. If the resource is absent, getResourceAsStream returns null and this throws
     * NullPointerException.
     */
    static String ddl() throws Exception {
        return new String(Manager.class.getResourceAsStream("/zero/assemble/flow/manager/impl/flow_instances.sql").readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /**
     * Creates missing parent folders first, so nested paths such as app/.zero/private can be
     * written in one call. An existing file is overwritten.
     */
    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a minimal app whose only dependency is itself, maps /config/db/<db> to an in-memory
     * Derby URL, and loads that configuration. For example, configure("x") writes /config/db/x =
     * {"url": "jdbc:derby:memory:x;create=true"}. An in-memory database lasts as long as the JVM,
     * so each test here uses its own name.
     */
    void configure(String db) throws Exception {
        write(dir.resolve("app/.zero/private/resolved.properties"), "dependencies=app\n");
        write(dir.resolve("app/config/zero.config"), "/config/db/" + db + " = {\"url\": \"jdbc:derby:memory:" + db + ";create=true\"}\n");
        ConfigLoader.initialize(dir.resolve("app").toString());
    }

    /**
     * Counts the locks Derby's diagnostic table lists on FLOW_INSTANCES, which is upper case
     * because Derby stores unquoted names that way. The count is nonzero while an open transaction
     * holds rows of the table.
     */
    static int locks(Manager m) {
        return m.queryFirst("SELECT COUNT(*) FROM SYSCS_DIAG.LOCK_TABLE WHERE TABLENAME = 'FLOW_INSTANCES'", Integer.class);
    }

    @Test
    void managerRunsSqlOnTheConfiguredSourceAndSharesOneTransactionPerThread() throws Exception {
        configure("flowdbManager");
        Manager m = Manager.create("flowdbManager");
        assertEquals("Apache Derby", m.getVendor());
        m.update(ddl());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // A second Manager on the same name inserts the row. The six values follow the table's
        // column order, with the fourth left null.
        assertEquals(1, Manager.create("flowdbManager").update("INSERT INTO flow_instances VALUES (?, ?, ?, ?, ?, ?)", "1", "/a.flow", "SUSPENDED", null, now, now));
        assertEquals(Arrays.asList("1"), Arrays.asList(m.queryArray("SELECT id FROM flow_instances WHERE state = ?", String.class, "SUSPENDED")));
        assertEquals("/a.flow", m.queryFirst("SELECT uri FROM flow_instances WHERE id = ?", String.class, "1"));
        // The mapper form receives the ResultSet and builds one value from several columns, here
        // "SUSPENDED@/a.flow".
        assertEquals("SUSPENDED@/a.flow", m.queryFirst("SELECT state, uri FROM flow_instances", (rs, o) -> rs.getString(1) + "@" + rs.getString(2)));
        // A query with no matching row returns null rather than throwing.
        assertNull(m.queryFirst("SELECT uri FROM flow_instances WHERE id = ?", String.class, "2"));

        // From here until commit, every Manager created on this thread joins m's transaction,
        // which is why the locks check below can see the other manager's update.
        m.beginTransaction();
        Manager.create("flowdbManager").update("UPDATE flow_instances SET state = ? WHERE id = ?", "CANCELED", "1");
        assertTrue(locks(m) > 0); // the update of the second manager is held in the first one's transaction
        m.commitTransaction();
        assertEquals(0, locks(m));
        assertEquals("CANCELED", m.queryFirst("SELECT state FROM flow_instances", String.class));

        // Each open user transaction is one connection, so this count measures the connections
        // opened on the database.
        String connections = "SELECT COUNT(*) FROM SYSCS_DIAG.TRANSACTION_TABLE WHERE TYPE = 'UserTransaction'";
        int before = m.queryFirst(connections, Integer.class);
        // A one-element array lets the lambda hand its result back. join() makes the write visible
        // to this thread before seen[0] is read.
        int[] seen = new int[1];
        Thread other = new Thread(() -> seen[0] = Manager.create("flowdbManager").queryFirst(connections, Integer.class));
        other.start();
        other.join();
        assertEquals(before + 1, seen[0]); // another thread, another connection
        assertEquals(before, Manager.create("flowdbManager").queryFirst(connections, Integer.class)); // the ended thread's is closed

        // An unknown source name fails at create time, and the message names the config key that
        // was looked up.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Manager.create("nosuch"));
        assertTrue(e.getMessage().contains("/config/db/nosuch"), e.getMessage());
    }

    @Test
    void storeTransitsStatesInATransactionAndReportsMissingInstances() throws Exception {
        // The store is built with no arguments below and works on the rows inserted here, so it
        // reads this source name.
        configure("assemble_flow_db");
        Manager.create("assemble_flow_db").update(ddl());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (String id : new String[] { "1", "2" }) {
            Manager.create("assemble_flow_db").update("INSERT INTO flow_instances VALUES (?, ?, ?, ?, ?, ?)", id, "/a.flow", "SUSPENDED", null, now, now);
        }
        JDBCFlowContextManager store = new JDBCFlowContextManager();
        // "cancel" from SUSPENDED yields a transition whose from and to are both filled in.
        FlowStateTransition t = store.transitFlowState("/a.flow", "1", "cancel");
        assertEquals(FlowState.SUSPENDED, t.getFrom());
        assertEquals(FlowState.CANCELED, t.getTo());
        // A refused transition still reports the current state in getFrom, and signals the refusal
        // with a null getTo.
        t = store.transitFlowState("/a.flow", "1", "complete"); // not allowed: the row stays
        assertEquals(FlowState.CANCELED, t.getFrom());
        assertNull(t.getTo());
        assertEquals(FlowState.CANCELED, store.getFlowState("1"));
        // Several states match any of them. No row is FAILED, so only the canceled instance "1" is
        // returned.
        assertEquals(Arrays.asList("1"), store.findInstancesByState(FlowState.CANCELED, FlowState.FAILED));
        // With no states given, every instance is returned, here both rows.
        assertEquals(2, store.findInstancesByState().size());

        // Id "1" exists but belongs to /a.flow, so asking for it under /b.flow fails the same way
        // as a missing id.
        assertThrows(FileNotFoundException.class, () -> store.retrieveInstance("/b.flow", "1"));
        // For a missing id the info lookup returns null, whereas deleteInstance on the next line
        // throws.
        assertNull(store.retrieveInstanceInfo("3", false));
        assertThrows(FileNotFoundException.class, () -> store.deleteInstance("3"));
        store.deleteInstances(Arrays.asList("1", "2"));
        assertEquals(Collections.emptyList(), store.findAllInstances());
    }

    // ---- the example application, zero.core.Main in processes of its own ----

    ProcessBuilder zero(Path app, String... args) {
        // Uses this JVM's java binary and class path, so the child runs the same classes as the
        // test.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "zero.core.Main"));
        command.addAll(Arrays.asList(args));
        // Runs in the app folder so zero finds its config there. Standard error is merged into the
        // output that run reads.
        return new ProcessBuilder(command).directory(app.toFile()).redirectErrorStream(true);
    }

    /**
     * Reads the output to its end before waiting, so the child never blocks on a full pipe. Only
     * the text is returned; the exit code is not checked.
     */
    String run(Path app, String... args) throws Exception {
        Process p = zero(app, args).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /** zero run until told to stop; returns the server. */
    Process serve(Path app, int port) throws Exception {
        // The server writes this pid file once it is up. Deleting a file left by an earlier run
        // makes the poll below wait for this server.
        Path pid = app.resolve(".zero/private/zso/zso.pid");
        Files.deleteIfExists(pid);
        // Output goes to a file, so no one has to drain a pipe while the server runs.
        Process server = zero(app, STORE, "-G=/config/http/port=" + port, "run").redirectOutput(dir.resolve("out").toFile()).start();
        // Polls for at most 300 × 100 ms = 30 s and does not fail on timeout; a server that never
        // came up fails at the first request.
        for (int i = 0; i < 300 && !Files.exists(pid); i++) {
            Thread.sleep(100);
        }
        return server;
    }

    static void stop(Process server) throws Exception {
        // destroy() asks for normal termination, so the server can shut down in order. The wait is
        // bounded at 30 s.
        server.destroy();
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), BodyHandlers.ofString());
    }

    @Test
    void waitingInstanceIsARowThatOutlivesARestartResumesAndIsCleanedUp() throws Exception {
        Path app = ExampleCopy.of(dir, "app", "config", "public");
        // Names the dependencies and their absolute locations, resolved against the folder the
        // tests run in.
        write(app.resolve(".zero/private/resolved.properties"), "dependencies=example,flow,core,zero.management.zso\nflow="
                + Paths.get("008_flow").toAbsolutePath() + "\ncore=" + Paths.get("004_zero").toAbsolutePath()
                + "\nzero.management.zso=" + Paths.get("stubs/zso").toAbsolutePath() + "\n");
        // Creates the flow table; the output must contain the CWPZT0600I marker.
        assertTrue(run(app, "flowdb", "create").contains("CWPZT0600I"));
        int port;
        // Binding port 0 gets a free port from the system. The socket is closed before the server
        // binds the port.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }

        Process server = serve(app, port);
        String location;
        try {
            // The body of the first request is the new instance's location, whose last path
            // segment is its id.
            location = get(port, "/twostep.flow").body();
            assertEquals("Hello Ann", get(port, "/echo.flow?who=Ann").body()); // persistPolicy="off": no row
        } finally {
            stop(server);
        }
        // For example, a location ending in "/twostep.flow/42" gives id "42".
        String id = location.substring(location.lastIndexOf('/') + 1);
        // With the server stopped, the SUSPENDED listing holds exactly this instance before the
        // marker. This shows the row survived and that echo.flow left none.
        assertTrue(run(app, STORE, "flowdb", "list", "SUSPENDED").startsWith(id + " SUSPENDED\nCWPZT0600I"));

        server = serve(app, port);
        long completed;
        try {
            assertEquals(404, get(port, "/echo.flow/" + id + "/more").statusCode()); // another flow's instance
            // Resuming with x=7 finishes the flow with "got 7".
            assertEquals("got 7", get(port, location + "/more?x=7").body());
            // Taken right after completion, as the start of the cleanup wait below.
            completed = System.currentTimeMillis();
            // A completed instance cannot be resumed a second time.
            assertEquals(404, get(port, location + "/more?x=8").statusCode());
        } finally {
            stop(server);
        }
        assertTrue(run(app, STORE, "flowdb", "list", "COMPLETED", "FAILED").startsWith(id + " COMPLETED\nCWPZT0600I"));

        // Waits until 5200 ms after completion, 200 ms past the timeout. If 1000 ms have already
        // gone by, it sleeps 4200 ms; Math.max stops a negative sleep.
        Thread.sleep(Math.max(0, completed + 5200 - System.currentTimeMillis())); // cleanup-timeout#COMPLETED: 5000
        // The timer task runs the cleanup, which should remove the completed row.
        run(app, STORE, "timer");
        assertTrue(run(app, STORE, "flowdb", "list").startsWith("CWPZT0600I"));
    }
}
