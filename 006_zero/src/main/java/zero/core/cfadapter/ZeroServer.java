/*
 * Serves HTTP and HTTPS through the JDK server, passing each exchange to the request handler with
 * a fresh response and making sure every exchange gets an answer. The constructor binds the
 * listeners, registers this object for every path and gives both listeners one cached thread pool.
 * start must follow construction. stop shares the active counter with handle: it waits for that
 * count to fall to zero, then stops the listeners and the pool.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The HTTP server (the JDK's): HTTP on port and HTTPS on sslport (the key store of
 * /config/https/sslconfig), each when positive; every request goes to the handler. With access
 * logging on, a line per request goes to &lt;instanceLogDir&gt;/access.log.
 */
public class ZeroServer implements HttpHandler {
    private static final String CLASS_NAME = ZeroServer.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

    private final ZeroHttpRequestHandler handler;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Counts exchanges from the start of handle until after access logging; stop polls it and
     * getCurrentActiveConnections reports it.
     */
    private final AtomicInteger active = new AtomicInteger(0);

    public ZeroServer(ZeroHttpRequestHandler handler, int port, int sslport) throws Exception {
        this.handler = handler;
        try {
            if (port > 0) {
                // A backlog of 0 lets the platform pick its default queue length; create binds the
                // port at once.
                servers.add(HttpServer.create(new InetSocketAddress(port), 0));
            }
            if (sslport > 0) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(sslport), 0);
                // sslContext can throw, for a missing key store file or a wrong password, and the
                // catch below then releases any listener already bound.
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                servers.add(https);
            }
        } catch (Exception x) {
            // Stops the HTTP listener created before the HTTPS one failed, so its port is not left
            // bound, then rethrows the original exception.
            for (HttpServer server : servers) {
                server.stop(0);
            }
            throw x;
        }
        for (HttpServer server : servers) {
            // The root context matches every path, so every request reaches handle; both listeners
            // draw threads from the same pool, which creates them on demand.
            server.createContext("/", this);
            server.setExecutor(executor);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = ((String) GlobalContext.zget("/config/https/sslconfig#keyStorePassword")).toCharArray();
        File file = new File((String) GlobalContext.zget("/config/https/sslconfig#keyStore"));
        // A relative key store path is read under /config/root, e.g. keys/server.jks with root
        // /app gives /app/keys/server.jks.
        if (!file.isAbsolute()) {
            file = new File((String) GlobalContext.zget("/config/root"), file.getPath());
        }
        KeyStore keyStore = KeyStore.getInstance((String) GlobalContext.zget("/config/https/sslconfig#keyStoreType"));
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the keys inside it.
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source make TLS use the platform defaults; only the
        // server's own keys are supplied.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public void start() {
        for (HttpServer server : servers) {
            // Until start runs, the ports are bound but no request is dispatched.
            server.start();
        }
    }

    /**
     * Stops taking requests; waits up to timeout milliseconds for those in progress.
     */
    public void stop(int timeout) {
        for (HttpServer server : servers) {
            try {
                // Removing the context first keeps new requests away from handle while those in
                // progress finish.
                server.removeContext("/");
            } catch (IllegalArgumentException x) {
                // already removed by an earlier stop
            }
        }
        // Polls every 20 ms until the deadline; with a timeout of 0 or less the loop never runs
        // and the listeners stop at once.
        long end = System.currentTimeMillis() + timeout;
        while (active.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException x) {
                // An interrupt ends the wait early and the shutdown goes on.
                break;
            }
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        // The pool lets running tasks finish but takes no new ones.
        executor.shutdown();
    }

    public int getCurrentActiveConnections() {
        return active.get();
    }

    public void handle(HttpExchange exchange) {
        active.incrementAndGet();
        ZeroHttpResponseImpl resp = new ZeroHttpResponseImpl(exchange, handler);
        try {
            // Any Throwable from the handler is logged here and not rethrown.
            handler.service(new ZeroHttpRequestImpl(exchange), resp);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "handle", "REQUEST_HANDLER_ERROR", t.getMessage(), t);
        } finally {
            // abort does nothing once completeRequest has run; otherwise it sends a 500 with no
            // body, so an exchange whose handler threw or never completed still gets an answer.
            resp.abort();
            try {
                if (handler.accessLoggingEnabled()) {
                    // Runs after abort, so the logged status and length are the ones actually
                    // sent, 500 and -1 for an aborted exchange.
                    accessLog(exchange, resp);
                }
            } catch (Throwable t) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "handle", "ERROR_RESPONSE_LOG", t.getMessage(), t);
            } finally {
                // Decremented in the innermost finally so the count drops even when logging fails,
                // letting stop's wait end.
                active.decrementAndGet();
            }
        }
    }

    /** A line in the common log format: client - - [time] "request line" status bytes */
    private static synchronized void accessLog(HttpExchange exchange, ZeroHttpResponseImpl resp) throws IOException {
        // English month abbreviations whatever the default locale; the zone is a numeric offset.
        String time = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH).format(new Date());
        // getHostAddress gives the literal IP, with no name lookup; a 512-byte GET body logs "200
        // 512", while a length of -1 (HEAD or empty body) logs "-".
        String line = exchange.getRemoteAddress().getAddress().getHostAddress() + " - - [" + time + "] \""
                + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol() + "\" "
                + resp.status + " " + (resp.length > 0 ? String.valueOf(resp.length) : "-") + "\n";
        File dir = new File((String) GlobalContext.zget("/config/instanceLogDir"));
        // Creates the log directory on first use; the file opens in append mode and closes after
        // each line.
        dir.mkdirs();
        Writer out = new FileWriter(new File(dir, "access.log"), true);
        try {
            out.write(line);
        } finally {
            out.close();
        }
    }
}
