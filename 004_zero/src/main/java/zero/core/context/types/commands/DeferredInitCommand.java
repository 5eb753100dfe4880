/*
 * Resolves the first lookup of a context entry by firing a "gcMiss" event through
 * OneOrNoneDispatcher, with the entry's URI as payload. It returns whatever the handler put under
 * "result", or Context.NO_VALUE if it put nothing there. get lets one caller at a time through a
 * per-instance lock, waiting at most ten seconds. The isProcessing flag refuses a re-entrant call
 * from the thread already handling the event, and handler lookup failures come back as
 * RuntimeException naming the URI.
 */
package zero.core.context.types.commands;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;

/**
 * DeferredInitCommand
 * Called the first time an object is referenced in a context.
 * The object "doesn't exist".  Fire the "gcMiss" event.
 */
public class DeferredInitCommand
    extends BaseCommandImpl
    implements Serializable
{
    private static final long serialVersionUID = -6402241104862957149L;
    private static final String CLASS_NAME =
        DeferredInitCommand.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * used to prevent recursive calls
     */
    private boolean isProcessing = false;
    /**
     * Reentrant, so the thread already inside get passes straight through; the isProcessing check
     * is what stops that recursion, while other threads queue here.
     */
    private ReentrantLock lock = new ReentrantLock();

    public DeferredInitCommand()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V get(ParsedURI parsedUri)
    {
        Object result = null;

        // Rebuilds the URI from zone and path, e.g. zone "demandStore" and path "my_inventory"
        // give "/demandStore/my_inventory"; an empty path leaves a trailing slash.
        String uri = "/" + parsedUri.getZone() + "/" + parsedUri.getPath();

        try
        {
            // A timeout throws rather than blocking forever; the lock was not acquired then, so
            // the outer finally is skipped and nothing is unlocked.
            if( !lock.tryLock(10, TimeUnit.SECONDS))
            {
                throw new RuntimeException("Possible deadlock or waited too long for " +
                                           uri);
            }

            Map<String, Object> instanceData = new HashMap<String, Object>(1);
            instanceData.put("uri", uri);

            try
            {
                // True here only when the same thread re-enters, e.g. a gcMiss handler that reads
                // this same entry; failing stops the event from being fired again without end.
                if (isProcessing)
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        LogHelper.log(logger,
                                      Level.FINE,
                                      CLASS_NAME,
                                      "get",
                                      "Currently processing a DeferredInitCommand.");
                    }

                    throw new RuntimeException("Currently processing a gcMiss event");
                }
                else
                {
                    isProcessing = true;
                }

                try
                {
                    // a missing "result" entry means no value
                    Map<String, Object> returnedEventData =
                        (Map<String, Object>) EventEngine.fire("gcMiss",
                                                               instanceData,
                                                               OneOrNoneDispatcher.INSTANCE);

                    if (returnedEventData.containsKey("result"))
                    {
                        result = returnedEventData.get("result");
                    }
                    else
                    {
                        // containsKey separates a handler that stored null under "result" (null is
                        // returned) from one that stored nothing (NO_VALUE is returned).
                        result = Context.NO_VALUE;
                    }

                    if (logger.isLoggable(Level.FINE))
                    {
                        LogHelper.log(logger,
                                      Level.FINE,
                                      CLASS_NAME,
                                      "get",
                                      "result -> " + result);
                    }
                }
                catch (NoSuchMethodException e)
                {
                    throw new RuntimeException("Registered handler at " + uri +
                                               " does not implement method onGcMiss",
                                               e);
                }
                catch (FileNotFoundException e)
                {
                    throw new RuntimeException("Registered handler at " + uri +
                                               " not found for gcMiss",
                                               e);
                }
                finally
                {
                    // Cleared on every exit, including handler exceptions, so one failed event
                    // does not make later calls look recursive.
                    isProcessing = false;
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting for the lock gets the same message, with the
            // InterruptedException kept as the cause.
            throw new RuntimeException("Possible deadlock or waited too long for " +
                                       uri, e);
        }

        return (V) result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V dump(ParsedURI parsedUri)
    {
        return (V) ("Deferred Command " + toString());
    }

}
