package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.events.EventEngine;
import zero.core.handlers.DefaultRequestHandler;
import zero.core.logging.LogHelper;
import zero.network.internal.timeutils.QuickApproxTime;
import zero.network.vendor.http.channel.HttpConstants;
import zero.util.FirstElementArrayList;
import zero.util.http.HttpHeaderUtil;

/**
 * ChannelFrameworkAdapter will setup the context and fire the same events as
 * other entry points.
 * 
 */
public class ChannelFrameworkAdapter implements ZeroHttpRequestHandler {
    /**
     * Output header keys. setHeaders treats every key under /request/headers/out as a List of
     * String values, while Content-Type is read elsewhere with a '#0' suffix that yields a single
     * String.
     */
    private static final String GC_CONTENT_TYPE = "/request/headers/out/Content-Type";
    private static final String GC_CACHE_CONTROL = "/request/headers/out/Cache-Control";
    private static final String GC_EXPIRES = "/request/headers/out/Expires";
    /**
     * Set to true by setupContext, together with status 400, when the path lies outside the
     * context root or cannot be normalized.
     */
    public static final String INVALID_URI = "/request/invalidUri";
    /**
     * Wait passed to server.stop by the no-argument stop(): 60 * 1000 gives 60000.
     */
    public static final int CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME = 60 * 1000; 
    
    private static final String CLASS_NAME = ChannelFrameworkAdapter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
    
    private static final long serialVersionUID = -2698446558046252360L;

    /**
     * Shared by all instances and by the static stop methods. While it is non-null, onStartDaemon
     * returns early and start refuses to run; stop sets it back to null.
     */
    private static ZeroServer server = null;

    /**
     * Taken from /config/http/port. Values of zero or below only produce a warning and are still
     * handed to ZeroServer.
     */
    private int port;

    /**
     * Stays -1 unless /config/https/port is positive and all three keystore settings are present.
     */
    private int sslport;

    /**
     * Prefix that every request path must start with; it defaults to "". With "", any path that
     * begins with '/' passes unchanged, because substring(0) keeps the whole string.
     */
    private String contextRoot;
    
    //Recycle specific fields
    
    private static long maxRequests = -1; //no requests limit by default
    
    /**
     * Incremented in service's finally block only while maxRequests is positive. The monitor task
     * compares it with maxRequests.
     */
    private static AtomicLong numService = new AtomicLong(0); //count initialized to 0 at creation.
    
    /**
     * Compared by the monitor task with the elapsed approx-time difference divided by 1000. Only
     * positive configured values replace -1.
     */
    private static long idleTimeout = -1; //set to -1 to disable idle timeout recycle

    /**
     * Seeded at configuration time and refreshed after each request, but only while idleTimeout is
     * positive.
     */
    private static AtomicLong lastRequestServiceTime = new AtomicLong(0); //time the last request was serviced
    
    /**
     * Instance field, unlike monitorTask; setupRecycleRequiredMonitor creates a new timer only if
     * both are still null.
     */
    private Timer timer = null; //monitor task worker thread, init only when maxRequests or idleTimeout is configured

    /**
     * Cancelled and cleared by stop before the server is stopped.
     */
    private static RecycleRequiredMonitorTask monitorTask = null; //recycle monitor task worker
    
    /**
     * Read from /config/compressResponse; when true, setHeaders ends by calling
     * resp.compressResponse().
     */
    private boolean compressResponse = false;

    /**
     * If HTTP, HTTPS, or both are enabled, onStartDaemon()
     * will configure and create the ChannelFrameworkAdapter and start the ZeroServer.
     */
    public void onStartDaemon() {
        // A second call after the server is up does nothing, so none of the configuration is
        // reread.
        if (server != null) { //server is already up ...
            return;
        }
        // The HTTP port key is required. Without it the exit code becomes -1 and the server is
        // never started.
        Long value = (Long) GlobalContext.zget("/config/http/port");
        if (value == null) {
            LogHelper
                    .log(
                            logger,
                            Level.SEVERE,
                            CLASS_NAME,
                            "onStartDaemon",
                            "MISSING_HTTP_PORT");
            GlobalContext.zput("/config/exitCode", -1);
            return;
        }

        port = value.intValue();
        // A non-positive port is only reported; startup continues and the value goes to ZeroServer
        // as is.
        if (port <= 0) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onStartDaemon",
                    "HTTP_PORT_DISABLED");
        }

        // check for https config
        sslport = -1;
        // HTTPS is optional. A non-positive value logs a warning and leaves sslport at -1.
        if (GlobalContext.zcontains("/config/https/port")) {
            value = (Long) GlobalContext.zget("/config/https/port");
            if (value <= 0) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                        "onStartDaemon", "HTTPS_PORT_DISABLED");
            } else { // valid https port
                // A positive HTTPS port needs keyStore, keyStoreType and keyStorePassword. If any
                // one is missing, startup aborts with exit code -1 before the server is created.
                if (!GlobalContext.zcontains("/config/https/sslconfig#keyStore")
                        || !GlobalContext.zcontains("/config/https/sslconfig#keyStoreType")
                        || !GlobalContext
                                .zcontains("/config/https/sslconfig#keyStorePassword")) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                            "onStartDaemon", "HTTPS_CONFIGURATION_INCOMPLETE");
                    GlobalContext.zput("/config/exitCode", -1);
                    return;
                }
                sslport = value.intValue();
            }
        }

        // Defaults to "", which lets every path that begins with '/' pass the prefix check in
        // setupContext.
        contextRoot = (String) GlobalContext.zget("/config/contextRoot", "");

        //check recycle config attributes
        Boolean recycleEnabled = (Boolean) GlobalContext.zget("/config/zso/recycle/enable", true);
        
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "onStartDaemon", "Recycle has been disabled via config");
        }
        
        // Recycling needs both platform support and /config/zso/recycle/enable, which defaults to
        // true.
        if (DaemonManager.isRecycleSupported() && recycleEnabled) {
            boolean recycleRequiredMonitorNeeded = false;
            // The mode-specific key wins over the generic one. For example, with mode "dev",
            // /config/zso/recycle/dev/maxRequests is read first and
            // /config/zso/recycle/maxRequests only if that is absent.
            String mode = "/"+GlobalContext.zget("/config/runtime/mode");
            Long tmp = (Long) GlobalContext.zget("/config/zso/recycle"+mode+"/maxRequests");
            if (tmp == null) {
                tmp = (Long) GlobalContext.zget("/config/zso/recycle/maxRequests");
            }
            // Zero, negative or absent values leave maxRequests at -1, so no request counting
            // happens.
            if (tmp != null && (tmp > 0)) {
                maxRequests = tmp;
                recycleRequiredMonitorNeeded = true;
            }
    
            tmp = (Long) GlobalContext.zget("/config/zso/recycle"+mode+"/idleTimeout");
            if (tmp == null) {
                tmp = (Long) GlobalContext.zget("/config/zso/recycle/idleTimeout");
            }
            if (tmp != null && (tmp > 0)) {
                idleTimeout = tmp;
                // Seeds the idle clock at startup. Left at 0, the first monitor run would see a
                // huge elapsed time and could request a recycle before any request arrived.
                lastRequestServiceTime.getAndSet(QuickApproxTime.getRef().getApproxTime());
                recycleRequiredMonitorNeeded = true;
            }
            
            // The timer thread is created only when at least one of the two limits is active.
            if (recycleRequiredMonitorNeeded) {
                setupRecycleRequiredMonitor();
            }
        }
        
        this.compressResponse = (Boolean) GlobalContext.zget("/config/compressResponse",Boolean.FALSE);
        // The compression setting has to be read before the server starts taking requests, since
        // setHeaders uses it.
        start();
    }

    /**
     * Builds the request-log byte limit from config on every call. An explicit
     * /config/requestLoggingLimit wins; otherwise /config/requestLogging true gives 16384;
     * otherwise the result is -1, meaning logging is off. A configured limit of 0 still counts as
     * on.
     */
    private static int getRequestLoggingLimit() {

        int limit = GlobalContext.<Number>zget("/config/requestLoggingLimit", -1).intValue();
        if (limit == -1 ) { // no limit set in config
            if ( (Boolean)GlobalContext.zget("/config/requestLogging", false) ) {
                // default for "on" is  16k
                limit = 16384;
            }
        }

        return limit;
    }

    public void start() {
        start(this);
    }

    /**
     * Any failure, including the IllegalStateException for a second start, sets exit code -1 and
     * surfaces as a RuntimeException.
     */
    private void start(ChannelFrameworkAdapter cfadapter) {
        try {
            if (server != null) {
                throw new IllegalStateException("IllegalState: Start called when server !=null.");
            }
            server = new ZeroServer(cfadapter, cfadapter.port, cfadapter.sslport);
            server.start();
        } catch (Exception ex) {
            GlobalContext.zput("/config/exitCode", -1);
            throw new RuntimeException("Unable to start CF", ex);
        }
    }

    /** This action will only be called on Stop.*/
    public void onStop() {
      // startShutdown is paired with shutdownFinished, which runs on the new thread only after
      // stop returns, so onStop itself returns without waiting for the server.
      ShutdownCounter.startShutdown();
      
      // Read here on the calling thread and captured by the shutdown thread below.
      final Integer timeout = (Integer) GlobalContext.zget("/event/timeout");

      Thread shutdownThread = new Thread("shutdown channel framework") {
         public void run() {
           ChannelFrameworkAdapter.stop(timeout);
           
          ShutdownCounter.shutdownFinished();
         }
      };
      
      shutdownThread.start();
    }

    public static void stop() {
        stop(CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME);
    }

    public static void stop(int timeout) {
        try {

            // The monitor is cancelled before the server field is cleared, since its run method
            // reads the server's active connection count.
            if (monitorTask != null) {
                monitorTask.cancel();
                monitorTask = null;
            }
            // A second stop finds server null and skips the server stop.
            if (server != null) {
                server.stop(timeout);
                server = null;
            }
        } catch (Exception ex) {
            throw new RuntimeException("Unable to stop CF", ex);
        }
    }

    /**
     * Service a request.
     * @param req
     * @param resp
     * @throws IOException
     * @throws NoSuchMethodException
     */
    public void service(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp)
            throws IOException, NoSuchMethodException {

        // Declared outside the try so that the finally block runs whatever point setup reaches.
        RequestZoneHandler requestZoneHandler = null;
        
        try {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                      "calling setupContext()");
            }
            requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
            // The request zone is activated before setupContext writes any /request key.
            requestZoneHandler.activate();
            setupContext(req, resp);
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                      "calling fireEvents()");
            }

            // Handler failures are caught inside fireEvents; exceptions from setupContext still
            // propagate, but only after the finally block below runs.
            fireEvents(req, resp);
        } finally {
            
            //If set, increment the number of processed requests by one
            if (maxRequests > 0) {
                // Counted in finally, so a request that threw during setup still counts toward
                // maxRequests.
                numService.addAndGet(1);  
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service", "incremented number of serviced requests to "+numService.get());
                }
            }
            
            if (idleTimeout > 0) {
                // Refreshed after the work is done, so the idle time runs from the end of the last
                // request, not its start.
                lastRequestServiceTime.getAndSet(QuickApproxTime.getRef().getApproxTime());
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service", "reset last request time to "+lastRequestServiceTime.get());
                }
            }
            
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                      "calling completeRequest()");
            }
            
            //Clean up the temp file uploads
            MultipartFormData.cleanup(req.getFileMap());
        }
    }
  
    /* *
     * Verify if request logging is configured.
     * Get the output file to write to map it to 'OutputStream'
     * Initialize the objects to write to the target file.
     * GlobalContext properties:
     *    /request/requestLogName,
     *    /request/requestLog,
     *    /request/outputStream,
     *    /request/writer
     */
    private void setupRequestLogging(ZeroHttpRequestImpl req,ZeroHttpResponseImpl resp) {

        // Only -1 means off here; any other value, including 0, builds the log file.
        if ( getRequestLoggingLimit() == -1 ) {
            // request logging is not configured
            return;
        }

        // One file per request under /config/instanceLogDir, named from System.nanoTime().
        String fileName = "request-log-"+System.nanoTime();
        StringBuilder sb = new StringBuilder();
        sb.append((Object) GlobalContext.zget("/config/instanceLogDir")).append("/").append(fileName);

        // The bare name and the full path are both stored; openRequestLogFile reopens the file
        // through /request/requestLog.
        GlobalContext.zput("/request/requestLogName", fileName);
        GlobalContext.zput("/request/requestLog",sb.toString());
        
        File f = new File(sb.toString());

        try {
            f.createNewFile();

            // bos wraps the response; it is attached to rdfo below as its source stream, so writes
            // to rdfo reach the client too.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(resp);

            RequestDataFileOutputStream rdfo;
            // useLimit is still off at this point, so the request line and inbound headers are
            // always written whatever the limit.
            rdfo = new RequestDataFileOutputStream( f, getRequestLoggingLimit() );

            InputStream in = req.getInputStream();

            // log URI and VERB
            logURIAndMethod(rdfo,req);

            // log inbound headers
            logInHeaders(rdfo,req);

            // turn on limit for subsequent additions to this request file
            rdfo.useLimit = true;

            // Copies the body into the file and rewinds the stream, so the handler still reads the
            // full body.
            logInputStream( rdfo, in);
            try {
                // Marker line written to the file before the source stream is attached, so it
                // never goes to the client.
                rdfo.write("\r\n=========================RESPONSE=========================\r\n".getBytes());
            } catch (IOException ioe) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", ioe.getMessage(), ioe);
            }

            // allow the writing of the response to output stream
            // and the RequestDataFileOutputStream
            rdfo.setSourceOS(bos);

            // The charset comes from the outbound Content-Type, then the inbound one, then the
            // configured default. It is fixed at this point, so a Content-Type the handler sets
            // later does not change this writer.
            String contentType = (String)GlobalContext.zget(GC_CONTENT_TYPE+"#0");
            if (contentType == null) {
                contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
            }
            if (contentType == null) {
                contentType = (String)GlobalContext.zget("/config/defaultContentType");
            }

            String encoding = HttpHeaderUtil.getCharacterEncoding(contentType);

            // The writer encodes into rdfo, so characters reach both the log file and the
            // response.
            Writer writer = new OutputStreamWriter(rdfo, encoding);

            bos.setWriter(writer);
            resp.setOutputStream(bos);

            resp.setWriter(writer);
            // rdfo is stored as the stream itself; logResponseStatus relies on this, because its
            // instanceof test only matches a RequestDataFileOutputStream.
            GlobalContext.zput("/request/outputStream", rdfo);
            GlobalContext.zput("/request/writer", new PrintWriter(writer));

        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", e.getMessage(), e);
            // On any I/O failure during setup, the request falls back to the lazy non-logging
            // stream and writer, so the handler still gets an output path.
            createOutputStreamWriter(resp);
        }
    }

    /*
      Utilize the OutputStream to log the URI and method.
     */
    private void logURIAndMethod(OutputStream out,ZeroHttpRequestImpl req) {
        // Writes a line such as "GET /app/x" followed by CRLF; the query string is not included.
        String method = req.getMethod();
        String URI = req.getRequestURI();
        // may need to append query parms to the uri.
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(" ").append(URI).append("\r\n");
        try {
            out.write(sb.toString().getBytes());
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logURIAndMethod", "ERROR_LOGGING_URI",e.getMessage(), e);
        }
    }

    /*
     * Using ZeroInputStream mark and reset. Save the current position of the
     * inputStream. Read the inputStream sending it to OutputStream. Reset
     * position of inputStream.
     */
    private void logInputStream( OutputStream os, InputStream in) {
        byte[] b = new byte[1024];
        int read = -1;
        
        // The cast requires the request stream to be a ZeroInputStream. Turning on buffering
        // before marking keeps the bytes read here available for resetToMark.
        ZeroInputStream zis = (ZeroInputStream)in;
        zis.buffering = true;
        zis.markCurrentPosition();  // currentPosition should be zero

        try {
            os.write("\r\n=========================InputStream=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_URI", ioe.getMessage(), ioe);
            return;
        }

        // if buffering is off, will have to buffer required content here
        // if set to true, ZeroInputStream might have resetToBeginning()
        // already setup the buffers
        zis.resetToBeginning();

        // Copies the body in chunks of up to 1024 bytes until read returns -1. An IOException ends
        // the copy, while other Throwables are logged and the loop goes on.
        do {
            try {
                read = in.read(b);
                if (read == -1) {
                    break;
                }
                os.write(b, 0, read);
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
                e.printStackTrace();
                break;
            } catch (Throwable t) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", t.getMessage(), t);
            }
        } while (read > -1);

        // resetToMark returns the stream to the mark set above, so the handler starts from the
        // body's first byte.
        try {

            ((ZeroInputStream)(ZeroInputStream)in).resetToMark();

            // need to flush os
            os.flush();

        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
        }
    }

    /*
     * Retrieve headers from Zero request object.  Write the headers to
     * the logging file.
     */
    private void logInHeaders(OutputStream os, ZeroHttpRequestImpl req) {

        // Header lines end with the platform line separator, while the section markers use CRLF.
        byte[] lineSeparator = System.getProperty("line.separator").getBytes();
        try {
            os.write("\r\n=========================HEADERS INBOUND=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS", ioe);
            return;
        }

        // Each value of a repeated header gets its own "Name:value" line, written as the raw bytes
        // held by the underlying request. A failed line is logged and the loop moves on.
        for (String header : req.getHeaderNames()) {
        	Vector<byte[]> values = req.getRequest().getHeaderByteArrayValues(header);
        	for (byte[] value : values ) {
        		try {
        			os.write(header.getBytes());
        			os.write(':');
        			os.write(value);
        			os.write(lineSeparator);
        		} catch (IOException e) {
        			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
        		}
        	}
        }
        try {
            os.flush();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loginHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
        }
    }

    /**
     * Configures the request context
     * 
     * @param req
     * @param resp
     */
    private boolean setupContext(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) {

        // /request/uri keeps the full original path plus query, while /request/path below is made
        // relative to the context root.
        String requestPath = req.getRequestURI();
        String queryString = req.getQueryString();
        GlobalContext.zput("/request/uri", getClientRequestURI(requestPath, queryString));
        GlobalContext.zput("/request/queryString", queryString);

        boolean validRequest = true;
        
        // With contextRoot "/app": "/app/x" becomes "/x"; "/app" becomes "", which then fails
        // normalization and ends as "/INVALIDURI"; "/apple" and "/other" are flagged invalid and
        // keep their full path.
        if ((contextRoot != null) && (requestPath.startsWith(contextRoot))) {
            if ((requestPath.length() > contextRoot.length()) && (requestPath.charAt(contextRoot.length()) == '/')) {
                requestPath = requestPath.substring(contextRoot.length());
            } else if (requestPath.length() == contextRoot.length()) {
                requestPath = "";
            } else {
                validRequest = false;
            }
        } else {
            validRequest = false;
        }
        if (!validRequest) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setupContext", 
                          "INVALID_PATH", new String[] { requestPath, contextRoot });
            // Setup still goes on for invalid paths, so every other key is filled. service ignores
            // the return value; later code sees the state through INVALID_URI and status 400.
            GlobalContext.zput("/request/status", 400);
            GlobalContext.zput(INVALID_URI, true);
        }
        
        try {
          // Any failure, such as a path that java.net.URI cannot parse, replaces the path with
          // "/INVALIDURI" and marks the request invalid.
          GlobalContext.zput("/request/path", getNormalizedPath(requestPath));
        } catch (Exception ex) {
          LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupContext", "INVALID_REQUEST_PATH",
                        new String[] { requestPath }, ex);
          GlobalContext.zput("/request/path", "/INVALIDURI");
          GlobalContext.zput("/request/status", 400);
          GlobalContext.zput(INVALID_URI, true);
          validRequest = false;
        }

        GlobalContext.zput("/request/serverName", req.getServerName()); //TODO this could be a lazy immutable, do we need to invalidate
        GlobalContext.zput("/request/serverPort", req.getServerPort()); //TODO this could be a lazy immutable

        // Inbound headers must be in place before output setup, because setupRequestLogging reads
        // the inbound Content-Type at once as an encoding fallback.
        setupHeaders(req, resp);
        GlobalContext.zput("/request/headers/sent", false);
        // Cookies are grouped by name, so duplicates of one name sit together in a single list.
        GlobalContext.zput("/request/cookies/in", getCookieMap(req.getCookies())); //TODO this could be lazy created
        GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>()); //TODO this could be lazy created

        //checking the configs to see if we need to set up logging
        if ( getRequestLoggingLimit() < 0) {
            // A negative limit installs the lazy stream and writer; any other value tees output
            // into a per-request log file.
            createOutputStreamWriter(resp);
        } else {
            setupRequestLogging(req, resp);
        }

        // Each parameter is stored as "/request/params/" plus its name, holding all its values.
        // Parameters with an empty name are dropped with a warning.
        for (Map.Entry<String, String[]> qparm : req.getParameterMap().entrySet()) {
            List<String> values = new FirstElementArrayList();
            Collections.addAll(values, qparm.getValue());
            if (!qparm.getKey().equals("")) {
                String key = "/request/params/" + qparm.getKey();
                GlobalContext.zput(key, values);
            } else{
                if ( logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setupContext", "QUERY_KEY_EMPTY_STRING");
                }
            }
        }
        GlobalContext.zput("/request/files", req.getFileMap());
        GlobalContext.zput("/request/scheme", req.getScheme()); //TODO could be a lazy immutable
        GlobalContext.zput("/request/protocol", req.getVersion()); //TODO could be a lazy immutable
        GlobalContext.zput("/request/remoteAddress", req.getRemoteAddress()); //TODO could be a lazy immutable
        // The remote host name is fetched only when this key is first read, then cached in the
        // command for the rest of the request.
        GlobalContext.zput("/request/remoteHost", new BaseCommandImpl() {
          Object value = null;
          public <T> T get(ParsedURI parsedUri) {
            if (value == null) {
              value = req.getRemoteHostName();
            }
            return (T) value;
          }});
        GlobalContext.zput("/request/remotePort", req.getRemotePort()); //TODO could be a lazy immutable
        
        // Locales are parsed from Accept-Language on first read and cached. This relies on
        // setupHeaders having run earlier.
        GlobalContext.zput("/request/locales", 
              new BaseCommandImpl() {
                Object value = null;
                @Override
                public <T> T get(ParsedURI parsedURI) {
                  if (value == null) {
                    value = HttpHeaderUtil.getLocales((String) GlobalContext.zget("/request/headers/in/" + "Accept-Language"));
                  }
                  return (T) value;
                } });
        
        // Must follow the parameter copy's use of req, because a POST override can come from a
        // request parameter.
        setupMethod(req);

        try {
            // A failure here aborts setup with a RuntimeException; service's finally block still
            // updates counters and cleans up uploads.
            GlobalContext.zput("/request/input", req.getInputStream());
        } catch (IOException ex) {
            throw new RuntimeException("Unable to set input stream", ex);
        }
        
        return validRequest;
    }
    
    /**
     * Normalizes through java.net.URI with a dummy host so the path is parsed as absolute. For
     * example, "/a/./b/../c" becomes "/a/c". A null or empty path is rejected before parsing.
     */
    private String getNormalizedPath(String path) {
      if ((path == null) || (path.length() == 0)) {
        throw new RuntimeException("Unable to parse request empty path into URI");
      }
      
      try {
        return new java.net.URI("http://host" + path).normalize().getPath();
      } catch (URISyntaxException e) {
        throw new RuntimeException("Unable to parse request path into URI: " + path, e);
      }
    }

    /* This replaces createOutputStream.  This will be called when
     * request logging is not enabled.
     */
    private void createOutputStreamWriter(final ZeroHttpResponseImpl resp) {
      // The stream is built on first read. Its encoding is therefore taken from whatever
      // Content-Type has been set by then. A later zput puts its value in this command's place
      // (a view rendered into a buffer swaps the stream and the writer, then puts them back).
      GlobalContext.zput( "/request/outputStream", new BaseCommandImpl() {
        // Cached per request in this command, so every get after the first returns the same
        // stream.
        ByteArrayOutputStream outputStream = null;
        public <T> T get(ParsedURI parsedUri) {
          if (outputStream == null) {
            // Same lookup order as in setupRequestLogging, but evaluated on first read, so a
            // Content-Type the handler sets beforehand decides the charset.
            String contentType = (String)GlobalContext.zget(GC_CONTENT_TYPE + "#0");
            if (contentType == null) {
              contentType = (String)GlobalContext.zget("/request/headers/in/" + "Content-Type");
            }
            if (contentType == null) {
              contentType = (String)GlobalContext.zget("/config/defaultContentType");
            }

                String encoding = HttpHeaderUtil.getCharacterEncoding(contentType);

                // The stream wraps the response and is registered as its output stream only on
                // first use.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(resp);
                // force a writer to be created
                Writer writer = new OutputStreamWriter(baos, encoding);
                baos.setWriter(writer);

                outputStream = baos;
                resp.setOutputStream(outputStream);
            }
            return (T)outputStream;
        }
        @Override
        public <T, V> T put(ParsedURI parsedUri, V newValue) {
          // not handled: the value replaces this command
          return super.put(parsedUri, newValue);
        } });

        // The first get of this command reads /request/outputStream, which forces the stream
        // command above to build the stream if it has not already done so.
        GlobalContext.zput("/request/writer", new BaseCommandImpl() {
          PrintWriter printWriter = null;
          public <T> T get(ParsedURI parsedUri) {
            if (printWriter == null) {
              // The cast requires /request/outputStream to still yield a ByteArrayOutputStream
              // when the writer is first read.
              ByteArrayOutputStream baos = (ByteArrayOutputStream)GlobalContext.zget("/request/outputStream");
              // The PrintWriter wraps the stream's w field, so text written through
              // /request/writer passes through the same stream the response holds.
              printWriter = new PrintWriter(baos.w);
              resp.setWriter(printWriter);
            }
            return (T)printWriter;
          }
          @Override
          public <T, V> T put(ParsedURI parsedUri, V newValue) {
            // not handled: the value replaces this command
            return super.put(parsedUri, newValue);
          } });
    }

    /**
     * For example, "/app/x" with "a=1" gives "/app/x?a=1"; a null query leaves the path alone.
     */
    private String getClientRequestURI(String requestUri, String queryString) {
        StringBuilder sb = new StringBuilder(requestUri);
        if (queryString != null) {
            sb.append("?").append(queryString);
        }
        return sb.toString();
    }

    /**
     * Keeps every cookie, in arrival order, under its name; two cookies named "id" give one list
     * of two.
     */
    private HashMap<String, List<Cookie>> getCookieMap(Cookie[] cookies) {
        HashMap<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();
        for (Cookie c : cookies) {
            List<Cookie> list = map.get(c.getName());
            if (list == null) {
                list = new ArrayList<Cookie>();
                map.put(c.getName(), list);
            }
            list.add(c);
        }
        return map;
    }

    private void setupHeaders(ZeroHttpRequestImpl req,
            ZeroHttpResponseImpl response) {
        // initialize headers
        for (String header : req.getHeaderNames()) {
            // All values of a header go under "/request/headers/in/" plus the header name, as one
            // list per name.
            List<String> values = new FirstElementArrayList();
            for (String value : req.getHeaderValues(header)) {
                values.add(value);
            }
            String key = "/request/headers/in/" + header;
            GlobalContext.zpost(key, values);
        }
    }

    private void fireEvents(ZeroHttpRequestImpl req,
            ZeroHttpResponseImpl response) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents",
                    "entering fireEvents(request, response)");
        }
        try {
          // A new handler is created for each request. completeRequest is handed over as the
          // completion callback, so the handler decides when the response is finished.
          DefaultRequestHandler requestHandler = new DefaultRequestHandler();
          requestHandler.onRequest(() -> completeRequest(response));
        } catch (Throwable t) {
          // Handler failures are logged rather than rethrown, so service returns normally after
          // its cleanup.
          LogHelper.log(logger, Level.SEVERE, "ChannelFrameworkAdapter", "fireEvents", "REQUEST_HANDLER_ERROR", t.getMessage(), t);
        }
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents",
                    "leaving fireEvents(request, response)");
        }
    }

    static String serverString = null;

    /**
     * Get the server string for the "Server:" response header.
     * 
     * @return the server string
     */
    public static String getServerString() {
        // Built once and cached in the static field. The revision is the part of the zero.core
        // dependency file name after "zero.core-", so ".../zero.core-1.2.3" gives "1.2.3", which
        // is appended to a fixed name.
        if (serverString == null) {
            String revision = null;
            String coreRoot = (String) GlobalContext.zget("/config/dependencies/zero.core");
            if (coreRoot != null) {
                String name = new File(coreRoot).getName();
                String key = "zero.core-";
                int index = name.indexOf(key);
                if (index >= 0){
                    revision = name.substring(index + key.length());
                }
            }
            if (revision != null) {
                serverString = "IBM WebSphere sMash " + revision;
            } else {
                serverString = "IBM WebSphere sMash";
            }
        }
        return serverString;
    }
    
    /**
     * Processes the outgoing 'Content-Type', sets up any cached 'Cookies',
     * sets up some response headers, then appends the headers to the response.
     * <ul>
     * <li>'Content-Type' <b>Note:</b> excluded if request contains no response body.
     * <li>{@link HttpConstants#HDR_CACHE_CONTROL}
     * <li>{@link HttpConstants#HDR_SERVER}
     * <li>Any cached {@link HttpConstants#HDR_SET_COOKIE}
     * </ul>
     * @param hasResponseEntity whether the response has a body.
     */
    public void setHeaders(ZeroHttpResponseImpl resp, boolean hasResponseEntity) {
      
        // Listeners run before any header is copied, so they can still change
        // /request/headers/out. A listener failure is logged with the request URI and header
        // output goes on.
        try {
            //notify any listeners that headers are being sent
            EventEngine.fire("sendingHeaders", null);
        } catch (Exception e) {
            String uri = (String) GlobalContext.zget("/request/uri");
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setHeaders", "ERROR_RESPONSE_LOG", uri, e);
        }
        
        // The default Content-Type is applied only when there is a body. It is stored back into
        // the context, so later reads of the key see it.
        if (hasResponseEntity) {
            //set up content-type
            String contentType = (String) GlobalContext.zget(GC_CONTENT_TYPE + "#0");
        
            if (contentType == null) {
                // fall back to the configured default content type
                contentType = (String) GlobalContext.zget("/config/defaultContentType");
                if (contentType != null) {
                    GlobalContext.zput(GC_CONTENT_TYPE, contentType);
                } else {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setHeaders", "NO_CONTENT_TYPE");
                }
            }
        }  
        
        //final set headers
        boolean skipContentLength = (resp.compressedResponse != null && (resp.compressedResponse.shouldCompressResponse()));
        // Each child key's last path segment becomes the header name, for example
        // "/request/headers/out/X-Foo" gives "X-Foo". Values that are not a List of Strings raise
        // ClassCastException, which is logged and the header is skipped.
        List<String> headerPaths = GlobalContext.zlist("/request/headers/out");
        for (String headerPath : headerPaths) {
            String header_name = headerPath.substring(headerPath.lastIndexOf('/')+1);
            List<String> header_value = (List<String>) GlobalContext.zget(headerPath);
            // When compression will apply, a stored Content-Length would describe the uncompressed
            // body, so it is left out.
            if (skipContentLength && header_name.equalsIgnoreCase("Content-Length")) {
                continue;
            }
            try {
                for (String value : header_value) {
                    // Null entries are skipped with a warning; the other values of the same header
                    // are still appended.
                    if (value != null) {
                        resp.appendHeader(header_name, value);
                    } else {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setHeaders", "ILLEGAL_HEADER_VALUE", new Object[] {header_name, "null"});                    
                    }
                }
            } catch (ClassCastException cce) {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setHeaders", "ILLEGAL_HEADER_VALUE", new Object[] {header_name, header_value}, cce);
                }
            }
        }
        //If Expires or Cache-Control is not set, set default
        if (!headerPaths.contains(GC_EXPIRES) && !headerPaths.contains(GC_CACHE_CONTROL)) {
        	// Applied only when neither an Expires nor a Cache-Control key was set, and it forces
        	// revalidation on every use.
        	resp.appendHeader(HttpConstants.HDR_CACHE_CONTROL, "max-age=0, must-revalidate");
        }
        //set default 'Server' header
        resp.appendHeader(HttpConstants.HDR_SERVER, getServerString());
        
        //process cached or new cookies
        ArrayList<Cookie> cookies = (ArrayList<Cookie>) GlobalContext.zget("/request/cookies/out", null);
        // Each outbound cookie becomes its own Set-Cookie header.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                resp.appendHeader(HttpConstants.HDR_SET_COOKIE, CookieUtils.toString(cookie));
            }
        }
        // Compression is switched on only after every header has been appended.
        if (compressResponse) {
            resp.compressResponse();
        }
    }

    /**
     * For logging, writes the response status to the outputstream.
     * The RequestDataFileOutputStream limit is turned off so the status
     * is always logged.
     *
     */
    public void logResponseStatus() {

        // The instanceof test skips the lazy non-logging stream, so the status is only ever
        // written into a request log file.
        if ( getRequestLoggingLimit() > -1
                && GlobalContext.zget("/request/outputStream") instanceof RequestDataFileOutputStream ) {
            // Only a RequestDataFileOutputStream stored by setupRequestLogging under this key is
            // written to here.
            RequestDataFileOutputStream os = (RequestDataFileOutputStream)GlobalContext.zget("/request/outputStream");
            // turn off limit
            os.useLimit = false;
            // write the status only to the log file, not to the source OS
            os.setWrite2source(false);

            // Written with the limit off and source writes suspended, so it reaches the file but
            // not the client; the last step turns source writes back on for the rest of the
            // response.
            int status = getResponseStatus();
            StringBuilder sb = new StringBuilder();
            sb.append("\r\nResponse Code: ");
            sb.append(status).append("\r\n");
            try {
                os.write("\r\n=========================RESPONSE CODE=========================\r\n".getBytes());
                os.write(sb.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            os.setWrite2source(true);
        }
    }

    public RandomAccessFile openRequestLogFile() throws FileNotFoundException {
        RandomAccessFile raf = null;
        // Returns null when request logging is off; otherwise it opens the path that
        // setupRequestLogging stored, for reading and writing.
        if ( getRequestLoggingLimit() > -1 ) {
            String requestLogLocation = (String)GlobalContext.zget("/request/requestLog");
            raf = new RandomAccessFile(requestLogLocation, "rw");
        }
        return raf;
    }

    public boolean accessLoggingEnabled() {
        // False unless /config/accessLogging is present.
        boolean enabled = false;
        if (GlobalContext.zcontains("/config/accessLogging")) {
            enabled = (Boolean)GlobalContext.zget("/config/accessLogging");
        }
        return enabled;
    }

    /**
     * Called after headers are sent.
     * Sets the '/request/headers/sent' GlobalContext attribute to TRUE
     */
    public void headersSent() {
        // setupContext sets this key to false at the start of each request.
        GlobalContext.zput("/request/headers/sent", true);
    }

    public int getResponseStatus() {
        // Defaults to 500 when the status is missing or cannot be parsed. An Integer is used
        // directly; other values go through toString, so "404" gives 404 and "abc" gives 500 with
        // a warning.
        Object statusObject = GlobalContext.zget("/request/status");
        int status = 500;
        if (statusObject == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getResponseStatus", "NO_STATUS");
        } else if (statusObject instanceof Integer) {
            status = (Integer)statusObject;
        } else {
            try {
                status = Integer.parseInt(statusObject.toString());
            } catch (NumberFormatException nfe) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getResponseStatus", "INVALID_STATUS", statusObject.toString());
            }
        }
        return status;
    }
    
    private void setupMethod(ZeroHttpRequestImpl req) {
        String newMethod = null;
        String method = req.getMethod();
        // HEAD is presented to handlers as GET. For POST, a parameter X-Method-Override takes
        // precedence over the header of the same name, so POST ?X-Method-Override=PUT becomes
        // "PUT".
        if ("HEAD".equals(method)) {
            newMethod = "GET";
        } else if ("POST".equals(method)) {
            newMethod = req.getParameter("X-Method-Override");
            if (newMethod == null) {
                newMethod = req.getHeader("X-Method-Override");
            }
        }
        // Without an override, and for every other verb, the original method is kept.
        if (newMethod == null) {
            newMethod = method;
        } else if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "setupMethod", "overriding request method " + method + " with " + newMethod);
        }
        GlobalContext.zput("/request/method", newMethod);
    }

    /**
     * after the response has been sent.
     * 
     * @param response
     */
    public void completeRequest(ZeroHttpResponseImpl response) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "completeRequest",
                    "calling completeRequest(response)");
        }

        // Reading the stream and writer keys builds the lazy stream and writer now if the handler
        // never used them, so response.completeRequest always gets them.
        try {
            OutputStream os = (OutputStream) GlobalContext
                    .zget("/request/outputStream");
            Writer w = (Writer) GlobalContext.zget("/request/writer");
            InputStream in = (InputStream) GlobalContext
                    .zget("/request/input");

            // need to do this before completeRequest()
            logResponseStatus();

            // Runs after the status has been logged to the request file. Any Throwable here is
            // logged rather than rethrown.
            response.completeRequest(in, os, w);

        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "completeRequest", "ERROR_COMPLETING_REQUEST", t.getMessage(), t);
        }
    }

    /**
     * Accessors read by the static monitor task, which has no adapter instance.
     */
    public static long getLastRequestServiceTime() {
        return lastRequestServiceTime.longValue();
    }
    
    public static long getMaxRequests() {
        return maxRequests;
    }
    
    public static long getNumService() {
        return numService.get();
    }
    
    public static long getIdleTimeout() {
        return idleTimeout;
    }
    
    /**
     * Creates the monitor task associated with recycle checks, as long some setting is configured that would
     * require the monitor task to execute; namely maxRequests or idleTimeout are set.
     * 
     * Singleton
     */
    private synchronized void setupRecycleRequiredMonitor() {
       // Both fields are checked, so later calls after the first setup schedule nothing. The timer
       // is a daemon thread and does not keep the JVM alive.
       if (timer == null && monitorTask == null) {
            
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "setupRecycleRequiredMonitor",
                              "Setting up recycle monitor with maxRequests=" + maxRequests +
                              " idleTimeout=" + idleTimeout);
            }
            
            //timer thread is a daemon
            timer = new Timer("Recycle Monitor", true);
            monitorTask = new RecycleRequiredMonitorTask();
            // java.util.Timer runs the first check at once and then one every 1000 ms.
            timer.schedule(monitorTask, 0, 1000);
        }
    }
    
    /**
     * Inner class defining the TimerTask that will run every one second and perform recycle checks
     * as needed.
     */
    private static class RecycleRequiredMonitorTask extends TimerTask {
        public void run() {
            try {
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Checking for recycle attributes");
                }
                
                boolean shouldShutDown = false;
                
                //Check if idleTimeout has been reached
                if (getIdleTimeout() > -1) {
                    long lastServiceTime = getLastRequestServiceTime();
                    long currentTime = QuickApproxTime.getRef().getApproxTime();
                    long elapsed = (currentTime - lastServiceTime) / 1000;
                    if (elapsed >= getIdleTimeout() && server.getCurrentActiveConnections() == 0) {
                        //Idle timeout has been reached
                        shouldShutDown = true;
                        GlobalContext.zput("/tmp/zso/recycle/reason", 1);
                        if (logger.isLoggable(Level.FINER)) {
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Idle Timeout has been reached");
                        }
                    }
                }
                
                //Check if max limit requests has been reached
                if (!shouldShutDown && (getMaxRequests() > -1) && (getNumService() >= getMaxRequests())) {
                    shouldShutDown = true;
                    GlobalContext.zput("/tmp/zso/recycle/reason", 2);
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Max Requests has been reached");
                    }
                }
                
                //Perform shutdown if requested
                if (shouldShutDown) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run",
                                      "Limits have been reached, a restart request will be issued");
                    }
                    // The task cancels itself right after asking for a recycle, so the request is
                    // issued only once.
                    DaemonManager.requestRecycle();                
                    cancel();
                }
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run",
                                  "An exception as occurred on the recycle monitor thread:"+ex, ex);
                }
                // Any exception stops the monitor for good; no later checks run.
                cancel();
            }
        }
    }
}
