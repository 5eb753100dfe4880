/*
 * Runs one request through a fixed series of EventEngine events: requestBegin, secure, preInvoke,
 * the event named by the request method, postInvoke, then log and requestEnd. The phases share
 * state through GlobalContext, above all "/request/status": once it holds a value, the remaining
 * pre-invoke phases and the method event are skipped. Failures become error pages: 404 for
 * FileNotFoundException, 405 for NoSuchMethodException, 500 for anything else. The log event, the
 * response commit, requestEnd and deactivation of the "request" zone sit in finally blocks, so
 * they run whether the request succeeded or failed.
 */
package zero.core.handlers;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;
import zero.util.MapFactory;

public class DefaultRequestHandler
{
    private static final String CLASS_NAME = DefaultRequestHandler.class.getCanonicalName();
    /**
     * The logger is created with this bundle name, so java.util.logging can localize the message
     * keys logged through it, such as REQUEST_ERROR.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");

    /**
     * When the flag at this config key is true and the request carries the header below, an
     * uncaught throwable is posted under TEST_EXCEPTIONS_KEY, keyed by the header's value.
     */
    public static final String TEST_ENABLE_KEY = "/config/test/saveUncaughtErrors";
    public static final String TEST_EXCEPTIONS_KEY = "/tmp/test/uncaughtErrors";
    public static final String TEST_EXCEPTION_ID_HEADER = "X-ZERO-EXCEPTION-ID";

    /**
     * The committer is called once per request, after the log event. This happens even when
     * processing throws, and requestEnd follows even if the commit itself fails.
     */
    public void onRequest(IResponseCommitter responseCommitter)
    {
        logGCContents(Level.FINER, "Before processing request");

        try {
            // A status that is already present before any phase runs means setup recorded an
            // error. It is sent as an error page, and only the log and requestEnd events fire.
            Integer status = (Integer)GlobalContext.zget("/request/status");
            if (status != null) {
                ErrorPage.send(status, null, "Error during request setup");
            }
            else {
                requestBegin();
                // secure sits outside the inner try, so postInvoke runs only if requestBegin and
                // secure returned normally. Once preInvoke starts, postInvoke runs even if
                // preInvoke or invoke throws.
                secure();
                try {
                    preInvoke();
                    invoke();
                }
                finally {
                    postInvoke();
                }
            }
        }
        catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "FILE_NOT_FOUND",
                    new Object[]{ GlobalContext.zget("/request/uri"), e.getMessage() }, e);
            ErrorPage.send(404, null, "Resource Not Found", e);
        }
        catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "METHOD_NOT_FOUND",
                    new Object[]{ GlobalContext.zget("/request/uri"), e.getMessage() }, e);
            ErrorPage.send(405, null, "Method Not Found", e);
        }
        catch (Throwable e) {
            // The false default means a missing config entry disables storing.
            if ((Boolean)GlobalContext.zget(TEST_ENABLE_KEY, false))
            {
                // Without this header nothing is stored, so only requests that carry an id have
                // their errors recorded.
                String id = (String)GlobalContext.zget("/request/headers/in/" + TEST_EXCEPTION_ID_HEADER);
                // Stored wrapped, as TestUtils reads it: a plain RuntimeException with a cause is a
                // wrapper already (the event engine's of a handler's checked exception, or those of
                // the phases above); any other throwable is wrapped here.
                if (id != null)
                    GlobalContext.zpost(TEST_EXCEPTIONS_KEY, MapFactory.create(new Object[] { id,
                            (e.getClass() == RuntimeException.class && e.getCause() != null) ? e : new RuntimeException(e) }));
            }
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "REQUEST_ERROR",
                    new Object[]{ GlobalContext.zget("/request/uri"), e.getMessage() }, e);
            ErrorPage.send(500, null, "Error", e);
        }
        finally {
            log();
            try {
                responseCommitter.commit();
            }
            finally {
                requestEnd();

                // If no "request" zone handler is registered, deactivation is skipped.
                ZoneHandler requestHandler = GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
                if (requestHandler != null)
                    requestHandler.deactivate();
            }
        }

        logGCContents(Level.FINER, "After processing request");
    }

    private void requestBegin()
    {
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST, "Before firing requestBegin event");
                // Checked exceptions are wrapped so that onRequest's generic handler turns them
                // into a 500.
                EventEngine.fire("requestBegin", null, skipWhenStatusSetDispatcher);
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private void secure()
    {
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST, "Before firing secure event");
                EventEngine.fire("secure", null, OneOrNoneDispatcher.INSTANCE);
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private void preInvoke()
    {
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST, "Before firing preInvoke event");
                EventEngine.fire("preInvoke", null, skipWhenStatusSetDispatcher);
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Status is set to 200 before the method event fires, so a handler can overwrite it, and the
     * skip guards see a set status from then on. The event name is whatever string is stored at
     * "/request/method". Checked exceptions propagate unwrapped so they map to 404 or 405.
     */
    private void invoke()
        throws FileNotFoundException, NoSuchMethodException
    {
        if (!GlobalContext.zcontains("/request/status")) {
            String method = (String)GlobalContext.zget("/request/method");
            GlobalContext.zput("/request/status", 200);
            logGCContents(Level.FINEST, "Before firing " + method + " event");
            EventEngine.fire(method, null, OneDispatcher.INSTANCE);
        }
    }

    /**
     * There is no status guard here, since invoke has usually set one by then. Handler failures
     * are logged by ignoreExceptionsDispatcher, and the two checked exceptions are logged here, so
     * neither replaces an exception already thrown by invoke.
     */
    private void postInvoke()
    {
        try {
            logGCContents(Level.FINEST, "Before firing postInvoke event");
            EventEngine.fire("postInvoke", null, ignoreExceptionsDispatcher);
        }
        catch (FileNotFoundException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
        }
        catch (NoSuchMethodException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
        }
    }

    private void log()
    {
        try {
            logGCContents(Level.FINEST, "Before firing log event");
            EventEngine.fire("log", null, ignoreExceptionsDispatcher);
        }
        catch (FileNotFoundException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
        }
        catch (NoSuchMethodException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
        }
    }

    private void requestEnd()
    {
        try {
            logGCContents(Level.FINEST, "Before firing requestEnd event");
            EventEngine.fire("requestEnd", null, ignoreExceptionsDispatcher);
        }
        catch (FileNotFoundException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
        }
        catch (NoSuchMethodException e)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
        }
    }

    /**
     * The whole context tree from "/" is dumped only when the level is enabled, so zdump is not
     * called otherwise. If zdump fails, the placeholder text is logged instead, and the throwable
     * goes to logger.throwing at FINER.
     */
    private void logGCContents(Level logLevel, String header)
    {
        if (logger.isLoggable(logLevel)) {
            String zdump = "__EXCEPTION_IN_ZDUMP__";
            try {
                zdump = GlobalContext.zdump("/");
            }
            catch (Throwable t) {
                logger.throwing(CLASS_NAME, "logGCContents", t);
            }
            LogHelper.log(logger, logLevel, CLASS_NAME, "logGCContents", header + "\n" + zdump);
        }
    }

    /**
     * Checks the status before each handler. Once any earlier handler of requestBegin or preInvoke
     * sets "/request/status", the dispatcher returns false for the remaining handlers without
     * invoking them.
     */
    private static EventDispatcher skipWhenStatusSetDispatcher = new EventDispatcher()
    {
        @Override
        public boolean invoke(HandlerInfo handlerInfo)
            throws FileNotFoundException, NoSuchMethodException
        {
            if (GlobalContext.zcontains("/request/status"))
                return false;
            return super.invoke(handlerInfo);
        }
    };

    /**
     * Catches Exception but not Error, logs it with the current event name from "/event/_name",
     * and reports success so later handlers of postInvoke, log and requestEnd still run.
     */
    private static EventDispatcher ignoreExceptionsDispatcher = new EventDispatcher()
    {
        @Override
        public boolean invoke(HandlerInfo handlerData)
        {
            try {
                return super.invoke(handlerData);
            }
            catch (Exception e) {
                String eventName = (String)GlobalContext.zget("/event/_name");
                LogHelper.log(logger, Level.SEVERE, this.getClass().getCanonicalName(), "invoke", "INVOKE_FAILURE",
                        new Object[] { eventName, handlerData }, e);
                return true;  // We don't want this handler to stop processing by not returning true
            }
        }
    };
}
