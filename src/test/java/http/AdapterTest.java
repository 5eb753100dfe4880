/*
 * Starts the HTTP adapter once in this JVM for all tests, on an HTTP and an HTTPS port. It serves
 * a copy of the example application whose zero.config adds the ports, a freshly generated PKCS12
 * key store, response compression, saved uncaught errors and a requestBegin handler. Each test
 * sends requests with a shared HTTP/1.1 client and checks status, headers and bodies. Some tests
 * change GlobalContext values the running server reads per request. Those tests set the values
 * back in finally, because the server and its config are shared until stop runs after all tests.
 */
package http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;

/**
 * The HTTP adapter and the request pipeline in this JVM, on free loopback ports (HTTP and HTTPS),
 * serving a copy of the example application.
 */
class AdapterTest {
    @TempDir
    static Path dir;
    static Path app;
    static int port;
    static int sslPort;
    /**
     * The client is fixed to HTTP/1.1; the access-log test expects that protocol in the logged
     * request line.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void serve() throws Exception {
        // Both ports are free when probed, but each socket is closed before the server binds, so
        // another process could take one in between.
        port = ExampleApp.freePort();
        sslPort = ExampleApp.freePort();
        File keyStore = dir.resolve("keys.p12").toFile();
        // Generates an RSA key pair for CN and SAN localhost, so the HTTPS test can connect by the
        // name localhost and pass hostname checks.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        // The key store must exist before the config that names it is loaded.
        assertEquals(0, keytool.waitFor());
        // Appends the ports, an sslconfig pointing at the new key store, compression, error
        // saving, and a requestBegin handler whose condition limits it to /hello/blocked.
        app = ExampleApp.copy(dir, "/config/http/port = " + port + "\n/config/https/port = " + sslPort
                + "\n/config/https/sslconfig = {\"keyStore\": \"" + keyStore + "\", \"keyStoreType\": \"PKCS12\", \"keyStorePassword\": \"secret\"}"
                + "\n/config/compressResponse = true\n/config/test/saveUncaughtErrors = true"
                + "\n/config/handlers += [{\"events\": \"requestBegin\", \"handler\": \"app/handlers/gate.groovy\","
                + " \"conditions\": \"/request/path == /hello/blocked\"}]");
        // The gate only sets /request/status to 403.
        Files.write(app.resolve("app/handlers/gate.groovy"),
                "def onRequestBegin() { zero.core.context.GlobalContext.zput('/request/status', 403) }".getBytes());
        ConfigLoader.initialize(app.toString());
        Files.createDirectories(app.resolve("logs"));
        // Points the server's logs at app/logs, the folder the logging tests read.
        GlobalContext.zput("/config/instanceLogDir", app.resolve("logs").toString());
        // Temporary files go into dir, which the upload test lists afterwards for leftovers.
        GlobalContext.zput("/config/tmpDir", dir.toString());
        new ChannelFrameworkAdapter().onStartDaemon();
    }

    @AfterAll
    static void stop() {
        ChannelFrameworkAdapter.stop(1000);
    }

    static HttpRequest.Builder request(String path) {
        // Always plain HTTP to the loopback address on the HTTP port.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), BodyHandlers.ofString());
    }

    @Test
    void getHandlerGivesItsBodyAndHeaders() throws Exception {
        // %20 in the query reaches the handler as a space, giving "Hi there, Bob".
        HttpResponse<String> r = send(request("/hello/Bob?greeting=Hi%20there"));
        assertEquals(200, r.statusCode());
        assertEquals("Hi there, Bob\n", r.body());
        assertEquals("hello", r.headers().firstValue("X-Example").get());
        assertEquals("text/plain;charset=UTF-8", r.headers().firstValue("Content-Type").get());
        assertEquals("max-age=0, must-revalidate", r.headers().firstValue("Cache-Control").get());
        assertTrue(r.headers().firstValue("Server").isPresent());

        // HEAD returns the GET status with an empty body.
        r = send(request("/hello/Bob").method("HEAD", BodyPublishers.noBody()));
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());

        // gzip, configured, for a client that accepts it
        HttpResponse<byte[]> zipped = client.send(request("/hello/Ann").header("Accept-Encoding", "gzip").build(),
                BodyHandlers.ofByteArray());
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").get());
        assertEquals("Hello from the example application, Ann\n", new String(
                new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void servesHttpsWithTheConfiguredKeyStore() throws Exception {
        // Trusts exactly the certificate in the generated key store, so the client accepts the
        // server's self-signed certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("keys.p12").toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null key managers: the client presents no certificate of its own.
        ssl.init(null, trust.getTrustManagers(), null);
        HttpResponse<String> r = HttpClient.newBuilder().sslContext(ssl).build().send(
                HttpRequest.newBuilder(URI.create("https://localhost:" + sslPort + "/hello/Sam")).build(), BodyHandlers.ofString());
        assertEquals("Hello from the example application, Sam\n", r.body());
    }

    @Test
    void missingPathMissingMethodAndFailingHandlerGiveErrorPages() throws Exception {
        HttpResponse<String> r = send(request("/nothing/here"));
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("404 Resource Not Found"), r.body());
        assertEquals("text/html;charset=UTF-8", r.headers().firstValue("Content-Type").get());

        // /form answers only POST, so a plain GET gets 405.
        assertEquals(405, send(request("/form")).statusCode());

        // a status set by a requestBegin handler ends the request before the method's handler
        r = send(request("/hello/blocked"));
        assertEquals(403, r.statusCode());
        assertEquals("", r.body());

        // a handler that throws: 500, and the error is kept, wrapped, under the id the request names
        r = send(request("/fail").header("X-ZERO-EXCEPTION-ID", "e1"));
        assertEquals(500, r.statusCode());
        Throwable kept = GlobalContext.zget("/tmp/test/uncaughtErrors#e1");
        // The saved throwable wraps the handler's exception, so its message sits on the cause.
        assertEquals("failed on purpose", kept.getCause().getMessage());
    }

    @Test
    void formPostAndUploadReachRequestParamsAndFiles() throws Exception {
        // The query's q and the body's fields both arrive as params. A repeated a becomes [1, 2],
        // and + and %21 decode to a space and !. The lines are compared as sets because their
        // order is not fixed.
        HttpResponse<String> r = send(request("/form?q=1").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString("a=1&a=2&b=x+y%21")));
        assertEquals(new TreeSet<String>(Arrays.asList("param q = [1]", "param a = [1, 2]", "param b = [x y!]")),
                new TreeSet<String>(Arrays.asList(r.body().split("\n"))));

        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"c\"\r\n\r\n3\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline 1\r\nline 2\r\n--XyZ--\r\n";
        r = send(request("/form").header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(BodyPublishers.ofString(body)));
        assertEquals("param c = [3]\nfile upload: up.txt, text/plain, 14 bytes\n", r.body());
        // the upload's temporary file is gone once the request has ended
        try (java.util.stream.Stream<Path> left = Files.list(dir)) {
            // Upload files are named with an "upload" prefix in the tmpDir set above.
            assertFalse(left.anyMatch(p -> p.getFileName().toString().startsWith("upload")));
        }
    }

    @Test
    void sessionCookieSelectsTheSameUserZoneOnTheNextRequest() throws Exception {
        // This request has no cookie, so the server starts a session and sends Set-Cookie.
        HttpResponse<String> first = send(request("/visits"));
        String setCookie = first.headers().firstValue("Set-Cookie").get();
        // The cookie is zsessionid= followed by word characters or hyphens, with only Path=/ after
        // it.
        assertTrue(setCookie.matches("zsessionid=[\\w-]+; Path=/"), setCookie);
        // Cuts at ';' to get the cookie pair, then after '=' to get the id. For example,
        // "zsessionid=ab-1; Path=/" gives "zsessionid=ab-1" and "ab-1".
        String cookie = setCookie.substring(0, setCookie.indexOf(';'));
        String id = cookie.substring(cookie.indexOf('=') + 1);
        assertEquals("Visit 1 of session " + id + "\n", first.body());

        HttpResponse<String> second = send(request("/visits").header("Cookie", cookie));
        assertEquals("Visit 2 of session " + id + "\n", second.body());
        // A known session gets no new cookie.
        assertFalse(second.headers().firstValue("Set-Cookie").isPresent());

        // without the cookie, or with an id the server doesn't know: a new session
        assertTrue(send(request("/visits")).body().startsWith("Visit 1 of session "));
        HttpResponse<String> unknown = send(request("/visits").header("Cookie", "zsessionid=nosuchsession"));
        assertTrue(unknown.body().startsWith("Visit 1 of session "));
        // An unknown id is replaced by a fresh one rather than adopted.
        assertNotEquals("zsessionid=nosuchsession", unknown.headers().firstValue("Set-Cookie").get().split(";")[0]);
    }

    @Test
    void requestAndAccessLogsWhenConfigured() throws Exception {
        // Both flags are read by the running server, so they take effect on the next request.
        GlobalContext.zput("/config/requestLogging", true);
        GlobalContext.zput("/config/accessLogging", true);
        try {
            HttpResponse<String> r = send(request("/form").header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(BodyPublishers.ofString("a=logged")));
            assertEquals("param a = [logged]\n", r.body());
            // the server writes the access log line once the response has gone out
            Path access = app.resolve("logs/access.log");
            // Polls at most 250 × 20 ms = 5 s for a non-empty access log.
            for (int i = 0; i < 250 && !(Files.exists(access) && Files.size(access) > 0); i++) {
                Thread.sleep(20);
            }
        } finally {
            GlobalContext.zput("/config/requestLogging", false);
            GlobalContext.zput("/config/accessLogging", false);
        }
        Path logs = app.resolve("logs");
        Path requestLog;
        try (java.util.stream.Stream<Path> files = Files.list(logs)) {
            // The request log's name starts with request-log-. get() throws if no such file was
            // written.
            requestLog = files.filter(p -> p.getFileName().toString().startsWith("request-log-")).findFirst().get();
        }
        String text = new String(Files.readAllBytes(requestLog), StandardCharsets.UTF_8);
        // (?s) lets . match across lines. The sections must appear in this order: request line,
        // inbound headers, input body, response body, status code, outbound headers.
        assertTrue(text.matches("(?s)POST /form\r\n.*HEADERS INBOUND.*Content-Type:application/x-www-form-urlencoded.*"
                + "InputStream.*a=logged.*RESPONSE.*param a = \\[logged\\].*Response Code: 200.*HEADERS OUTBOUND.*"), text);
        String access = new String(Files.readAllBytes(logs.resolve("access.log")), StandardCharsets.UTF_8);
        // Common log format line. 19 is the length of "param a = [logged]\n": 18 characters plus
        // the newline.
        assertTrue(access.matches("127\\.0\\.0\\.1 - - \\[.*\\] \"POST /form HTTP/1\\.1\" 200 19\n"), access);
    }

    @Test
    void requestLoggingIntoAMissingFolderStillAnswers() throws Exception {
        GlobalContext.zput("/config/requestLogging", true);
        // A log folder that does not exist must not keep the request from being answered.
        GlobalContext.zput("/config/instanceLogDir", dir.resolve("missing").toString());
        try {
            HttpResponse<String> r = send(request("/hello/Bob"));
            assertEquals(200, r.statusCode());
            assertEquals("Hello from the example application, Bob\n", r.body());
        } finally {
            GlobalContext.zput("/config/requestLogging", false);
            // Restores the shared log folder for the tests that follow.
            GlobalContext.zput("/config/instanceLogDir", app.resolve("logs").toString());
        }
    }
}
