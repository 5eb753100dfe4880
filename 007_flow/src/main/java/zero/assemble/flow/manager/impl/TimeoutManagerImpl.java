/*
 * Keeps pending timeout events in a list stored in the global context at "/app/timeout".
 * Registering adds an event with its due time. fireTimeoutEvents takes out every event that is due
 * and fires each one through the event engine under the name "timeout". Cancelling removes the
 * first queued event whose time and data are equal to the given ones. Each queue change runs under
 * a lock on the manager object.
 */
package zero.assemble.flow.manager.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.manager.TimeoutManager;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class TimeoutManagerImpl implements TimeoutManager {

    private static final String CLASS_NAME = TimeoutManagerImpl.class
            .getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            TimeoutManager.class.getPackage().getName() + ".messages");

    private static final String TIMEOUT_QUEUE_URI = "/app/timeout";

    public TimeoutManagerImpl() {
        // Any events already queued at "/app/timeout" are replaced by an empty list each time a
        // manager is constructed.
        GlobalContext.zput(TIMEOUT_QUEUE_URI, new ArrayList<TimeoutEvent>());
    }

    @Override
    public void registerTimeoutEvent(int timeout, Map<String, Object> eventData) {
        Calendar cal = Calendar.getInstance();
        // The timeout is in milliseconds from now, so 5000 makes the event due five seconds after
        // this call.
        cal.add(Calendar.MILLISECOND, timeout);

        registerTimeoutEvent(cal, eventData);
    }

    @Override
    public void registerTimeoutEvent(Calendar cal, Map<String, Object> eventData) {
        TimeoutEvent event = new TimeoutEvent(cal, eventData);
        synchronized (this) {
            // Posting happens under the same lock that fire and cancel hold while they change the
            // queue.
            GlobalContext.zpost(TIMEOUT_QUEUE_URI, event);
        }
    }

    @Override
    public void fireTimeoutEvents() {
        List<TimeoutEvent> tobeFired = new LinkedList<TimeoutEvent>();
        synchronized (this) {
            @SuppressWarnings("unchecked")
            List<TimeoutEvent> queue = (List<TimeoutEvent>) GlobalContext
                    .zget(TIMEOUT_QUEUE_URI);
            // Due events are first collected and only then removed with removeAll, so the list is
            // not modified while it is being iterated.
            for (TimeoutEvent event : queue) {
                if (event.isTimeout()) {
                    tobeFired.add(event);
                }
            }
            queue.removeAll(tobeFired);
            GlobalContext.zput(TIMEOUT_QUEUE_URI, queue);
        }

        // Firing happens outside the lock. The first failure is logged and rethrown, and the
        // remaining collected events, already taken off the queue, are not fired.
        for (TimeoutEvent event : tobeFired) {
            try {
                EventEngine.fire("timeout",
                        event.getEventData());
            } catch (Exception e) {
                logger.log(Level.WARNING, "TIMEOUT_EVENT_FAILED", new Object[] {
                        event, event.getCal().getTime() });
                throw new FlowException(e);
            }
        }
    }

    @Override
    public void cancelTimeoutEvent(Calendar cal, Map<String, Object> eventData) {
        TimeoutEvent tobeRemoved = null;
        synchronized (this) {
            @SuppressWarnings("unchecked")
            List<TimeoutEvent> queue = (List<TimeoutEvent>) GlobalContext
                    .zget(TIMEOUT_QUEUE_URI);
            for (TimeoutEvent event : queue) {
                // A match needs an equal Calendar and equal event data. Only the first match is
                // removed, and duplicates stay queued.
                if (event.match(new TimeoutEvent(cal, eventData))) {
                    tobeRemoved = event;
                    break;
                }
            }
            if (tobeRemoved != null) {
                queue.remove(tobeRemoved);
            }
            GlobalContext.zput(TIMEOUT_QUEUE_URI, queue);
        }
    }

    private static class TimeoutEvent {

        private Calendar cal;

        private Map<String, Object> eventData = new HashMap<String, Object>();

        public TimeoutEvent(Calendar cal, Map<String, Object> eventData) {
            this.cal = cal;
            this.eventData = eventData;
        }

        public boolean isTimeout() {
            // An event is due only once the current time is strictly after its Calendar time.
            return Calendar.getInstance().after(cal);
        }

        public Calendar getCal() {
            return cal;
        }

        public Map<String, Object> getEventData() {
            return eventData;
        }

        /**
         * Whether the two TimeoutEvents are matched
         */
        public boolean match(TimeoutEvent event) {
            if (event != null) {
                // An event with a null Calendar or null data never matches, not even itself.
                return cal != null && eventData != null ? cal.equals(event
                        .getCal())
                        && eventData.equals(event.getEventData()) : false;
            } else {
                return false;
            }
        }

    }
}
