/*
 * Starts the application's HTTP server inside the test JVM once for the class and stops it after
 * the last test. The port chosen in serve is kept in a static field, which open uses to build each
 * request URL. The test checks that an exception thrown by a request handler reaches the test
 * through TestUtils.sendTestRequest.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.context.GlobalContext;
import zero.test.TestUtils;

/**
 * Serves the application in the test's JVM (on a free port): TestUtils.sendTestRequest throws in
 * the test what a request's handler threw in the server.
 */
public class FailHandlerTest {
    static int port;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on leaving the try, so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GlobalContext.zput("/config/http/port", (long) port);
        new ChannelFrameworkAdapter().onStartDaemon();
    }

    @AfterClass
    public static void stop() {
        ChannelFrameworkAdapter.stop(1000);
    }

    HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void handlerErrorIsThrownHere() throws Throwable {
        HttpURLConnection c = open("/hello/Ann");
        TestUtils.sendTestRequest(c);
        assertEquals(200, c.getResponseCode());
        try {
            TestUtils.sendTestRequest(open("/fail"));
            // fail throws an AssertionError, which the catch below doesn't take, so a request that
            // throws nothing fails the test.
            fail("no error");
        } catch (IllegalStateException e) {
            assertEquals("failed on purpose", e.getMessage());
        }
    }
}
