/*
 * Starts the framework once, in this JVM, on a free port, with an application written to a
 * temporary directory: example flows, some flows written inline, and a config. Each test then
 * sends HTTP requests and checks the status, body and headers, and reads an instance's stored
 * state from the global context under /app/flow/instances. The example flows' PT10S durations
 * become PT1S, and completed instances get a cleanup timeout of 1000. Tests that depend on
 * timeouts therefore sleep 1100 ms and fire the "timer" event by hand, so expiry and cleanup
 * happen at once. All tests share the one daemon, port and directory.
 */
package flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowContextManager;
import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * Flows of an application that depends on the flow module, served over HTTP in this JVM: start,
 * wait and resume, loops, pick, error links, extension activities, instance store and cleanup.
 */
class FlowTest {
    @TempDir
    static Path dir;
    static int port;
    static HttpClient client = HttpClient.newHttpClient();

    /**
     * Creates any missing parent directories, so nested paths such as
     * .zero/private/resolved.properties can be written in one call. An existing file is
     * overwritten.
     */
    static void write(Path app, String file, String text) throws Exception {
        Path path = app.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void serve() throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so that the
        // daemon can listen on that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path app = dir.resolve("app");
        // Lists the dependencies app, flow and core, and points flow and core at the module
        // directories 008_flow and 004_zero. These paths are resolved against the working
        // directory, so the tests must run from the directory that holds them.
        write(app, ".zero/private/resolved.properties", "dependencies=app,flow,core\nflow=" + Paths.get("008_flow").toAbsolutePath()
                + "\ncore=" + Paths.get("004_zero").toAbsolutePath() + "\n");
        // Sets the HTTP port and adds a COMPLETED entry of 1000 to the flow cleanup timeouts. The
        // cleanup test sleeps 1100 ms before it expects the instance to be gone.
        write(app, "config/zero.config", "/config/http/port = " + port
                + "\n/config/assemble/flow/cleanup-timeout += {\"COMPLETED\": 1000}\n");
        // Copies each example flow and replaces every PT10S duration with PT1S. A waiting pick or
        // timer then expires within the 1100 ms that the tests sleep.
        for (String flow : new String[] { "echo", "twostep", "loops", "pick", "greet", "broken" }) {
            write(app, "public/" + flow + ".flow", new String(Files.readAllBytes(Paths.get("example/public/" + flow + ".flow")), StandardCharsets.UTF_8)
                    .replace("PT10S", "PT1S"));
        }
        // The Groovy extension activity that greet.flow uses, copied unchanged into the
        // application.
        write(app, "app/assemble/activities/greet.groovy", new String(Files.readAllBytes(
                Paths.get("example/app/assemble/activities/greet.groovy")), StandardCharsets.UTF_8));
        // The assign divides by zero. The reply reads boom_Exception.message, the failing
        // activity's exception exposed under its name plus _Exception, so the failure is handled
        // and the request still gets an answer.
        write(app, "public/errors.flow", "<process name='errors' persistPolicy='failed'>\n"
                + "<receiveGET name='req'/>\n"
                + "<assign name='boom'><copy from='1 / 0' to='x'/></assign>\n"
                + "<replyGET name='answer'><input value=\"'handled: ' + boom_Exception.message\" content-type='text/plain'/></replyGET>\n"
                + "</process>");
        // The same failure, but no activity consumes boom_Exception, so the instance fails. With
        // persistPolicy 'failed' it stays stored in the FAILED state.
        write(app, "public/fails.flow", "<process name='fails' persistPolicy='failed'><receiveGET name='req'/>\n"
                + "<assign name='boom'><copy from='1 / 0' to='x'/></assign></process>");
        // The POSTed XML body becomes a DOM that the expression navigates. For <items><item
        // n='1'/><item n='2'/></items>, req.item.size() is 2 and req.item[1].'@n' is '2', giving
        // "2 items, n=2".
        write(app, "public/xml.flow", "<process name='xml'><receivePOST name='req'/>\n"
                + "<replyPOST name='answer'><input value=\"req.item.size() + ' items, n=' + req.item[1].'@n'\" content-type='text/plain'/></replyPOST>\n"
                + "</process>");
        // Replies with the request body as text, so the test can check which charset decoded it.
        write(app, "public/text.flow", "<process name='text' persistPolicy='off'><receivePOST name='req'/>\n"
                + "<replyPOST name='answer'><input value=\"'got ' + req\" content-type='text/plain'/></replyPOST></process>");
        // Assigns a flow variable named log and then reads log + '!'. The reply "kept! kept" shows
        // that the flow variable, not a binding of the same name, is used in both places.
        write(app, "public/log.flow", "<process name='log' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<assign name='a'><copy from=\"'kept'\" to='log'/><copy from=\"log + '!'\" to='x'/></assign>\n"
                + "<replyGET name='answer'><input value=\"x + ' ' + log\" content-type='text/plain'/></replyGET></process>");
        // Replies with the request's DOM node through the XML view.
        write(app, "public/xmlview.flow", "<process name='xmlview' persistPolicy='off'><receivePOST name='req'/>\n"
                + "<replyPOST name='answer' view='XML'><input value='req'/></replyPOST></process>");
        // Replies with a Groovy map through the XML view, so the map must be turned into a DOM
        // first.
        write(app, "public/xmlmap.flow", "<process name='xmlmap' persistPolicy='off'><receiveGET name='req'/>\n"
                + "<replyGET name='answer' view='XML'><input value=\"[a: ['1']]\"/></replyGET></process>");
        // Loads the configuration first, then points /config/tmpDir at the test directory, and
        // only then starts the daemon that serves HTTP on the chosen port.
        ConfigLoader.initialize(app.toString());
        GlobalContext.zput("/config/tmpDir", dir.toString());
        new ChannelFrameworkAdapter().onStartDaemon();
    }

    @AfterAll
    static void stop() {
        ChannelFrameworkAdapter.stop(1000);
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(), BodyHandlers.ofString());
    }

    /**
     * Takes the last path segment of an instance URL as its id. For example, …/echo.flow/<20
     * digits> yields the 20 digits. It then reads that instance's flow-state and returns null when
     * nothing is stored for it.
     */
    static FlowState stored(String location) {
        return GlobalContext.zget("/app/flow/instances/" + location.substring(location.lastIndexOf('/') + 1) + "/flow-state");
    }

    @Test
    void receiveAssignReplyAnswersTheRequest() throws Exception {
        HttpResponse<String> r = get("/echo.flow?who=Ann");
        assertEquals(200, r.statusCode());
        assertEquals("Hello Ann", r.body());
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        // The instance URL is sent in the Location header even though persistPolicy "off" means
        // the instance itself is never stored.
        String location = r.headers().firstValue("Location").get();
        assertTrue(location.matches("http://.*/echo\\.flow/\\d{20}"), location);
        assertNull(stored(location)); // persistPolicy="off"
        assertEquals("Hello world", get("/echo.flow").body());
        // "café" is encoded as ISO-8859-1, where é is a single byte that is not valid UTF-8. The
        // reply matches only if the declared charset is used for decoding.
        r = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/text.flow")).header("Content-Type", "text/plain; charset=ISO-8859-1")
                .POST(BodyPublishers.ofByteArray("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1))).build(), BodyHandlers.ofString());
        assertEquals("got caf\u00e9", r.body()); // the request's charset decodes its text
    }

    @Test
    void waitingInstanceResumesAtItsUrlAndIsCleanedUpByItsTimer() throws Exception {
        // The first step replies with the relative URL at which the suspended instance waits.
        String location = get("/twostep.flow").body();
        assertTrue(location.matches("/twostep\\.flow/\\d{20}"), location);
        assertEquals(FlowState.SUSPENDED, stored(location));
        assertEquals("", get(location + "/other?x=1").body()); // no activity waits on this selector
        assertEquals(FlowState.SUSPENDED, stored(location));
        // The "more" selector resumes the waiting activity with x=7, which completes the instance.
        HttpResponse<String> r = get(location + "/more?x=7");
        assertEquals("got 7", r.body());
        assertEquals(FlowState.COMPLETED, stored(location));
        // A completed instance, an unknown 20-digit id and a non-numeric id all answer 404.
        assertEquals(404, get(location + "/more?x=8").statusCode());
        assertEquals(404, get("/twostep.flow/12345678901234567890/more").statusCode());
        assertEquals(404, get("/twostep.flow/x/more").statusCode());

        // Waits past the COMPLETED cleanup timeout of 1000, then fires the timer event so cleanup
        // runs now and removes the stored state.
        Thread.sleep(1100);
        EventEngine.fire("timer", Collections.<String, Object>emptyMap());
        assertNull(stored(location));
    }

    @Test
    void whileAndForEachLoopsRun() throws Exception {
        HttpResponse<String> r = get("/loops.flow");
        assertEquals("{\"i\":3,\"sum\":6}", r.body());
        // The reply is a map, which is written as JSON.
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
    }

    @Test
    void pickTakesTheRequestChoiceOrTheTimeout() throws Exception {
        String location = get("/pick.flow").body();
        // The "go" choice receives the request parameters as a map from each name to a list of
        // values, shown as [a:[1]].
        assertEquals("went, with [a:[1]]", get(location + "/go?a=1").body());
        assertEquals(FlowState.COMPLETED, stored(location));

        location = get("/pick.flow").body();
        // Before the PT1S timeout, /result has nothing to answer and the instance stays suspended.
        assertEquals("", get(location + "/result").body());
        assertEquals(FlowState.SUSPENDED, stored(location));
        // After 1100 ms, firing the timer event makes pick take its timeout branch, so /result
        // answers "too late".
        Thread.sleep(1100);
        EventEngine.fire("timer", Collections.<String, Object>emptyMap());
        assertEquals("too late", get(location + "/result").body());
        assertEquals(FlowState.COMPLETED, stored(location));
    }

    @Test
    void errorLinkHandlesAFailureElseTheInstanceFails() throws Exception {
        HttpResponse<String> r = get("/errors.flow");
        assertEquals(200, r.statusCode());
        // The divide-by-zero exception's message reaches the reply through boom_Exception.
        assertTrue(r.body().startsWith("handled: ") && r.body().contains("Division by zero"), r.body());
        assertNull(stored(r.headers().firstValue("Location").get())); // persistPolicy="failed": completed ones go

        // The unhandled failure answers 500, and persistPolicy 'failed' keeps that instance in the
        // FAILED state.
        assertEquals(500, get("/fails.flow").statusCode());
        assertEquals(1, FlowContextManager.instance.findInstancesByState(FlowState.FAILED).size());
    }

    @Test
    void groovyExtensionActivityAndDomExpressions() throws Exception {
        assertEquals("Hello Bob", get("/greet.flow?who=Bob").body());
        assertEquals("kept! kept", get("/log.flow").body()); // a flow variable named like a binding variable
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/xml.flow"))
                .header("Content-Type", "text/xml").POST(BodyPublishers.ofString("<items><item n='1'/><item n='2'/></items>")).build(),
                BodyHandlers.ofString());
        // Two item children, and the second one's n attribute is 2.
        assertEquals("2 items, n=2", r.body());
    }

    @Test
    void xmlViewWritesAMapThroughObjectToDomAndANodeAsItIs() throws Exception {
        HttpResponse<String> map = get("/xmlmap.flow");
        // The map is converted through object-to-DOM: the root element is named after the map's
        // class, each key becomes an element, and list entries become item elements with an index
        // attribute.
        assertEquals("<LinkedHashMap><a><item index=\"0\">1</item></a></LinkedHashMap>", map.body());
        assertEquals("text/xml", map.headers().firstValue("Content-Type").get());
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/xmlview.flow"));
        // A node is written as it is; only the attribute quoting comes back as double quotes.
        assertEquals("<items><item n=\"1\"/></items>", client.send(post.header("Content-Type", "text/xml")
                .POST(BodyPublishers.ofString("<items><item n='1'/></items>")).build(), BodyHandlers.ofString()).body());
    }

    @Test
    void flowWithASyntaxErrorFails() throws Exception {
        // A flow file that cannot be parsed answers 500, and a flow file that does not exist is
        // not served as a success.
        assertEquals(500, get("/broken.flow").statusCode());
        assertFalse(get("/nothing.flow").statusCode() == 200);
    }
}
