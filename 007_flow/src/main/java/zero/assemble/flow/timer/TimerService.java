/*
 * Keeps pending timers as one map stored under TIMER_URI in the global context, and fires their
 * events when they are due. Every change takes the lock, loads the map, edits it, saves it back
 * and releases the lock in finally. createTimer adds an entry and cancelTimer removes one.
 * fireTimeoutEvent removes each entry found due from the store, then fires the event named by that
 * timer's eventName data entry.
 */
package zero.assemble.flow.timer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.util.DateUtil;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;

public class TimerService {

    private static final String CLASS_NAME = TimerService.class.getCanonicalName();
    private static final String EVENT_NAME_KEY = "eventName";
    private static final Logger logger = Logger.getLogger(CLASS_NAME, TimerService.class.getPackage().getName()
            + ".messages");

    public static final String TIMER_URI = "/app/assemble/flow/timers";

    /**
     * Shared instance; TimerHandle.cancel calls through it.
     */
    public static final TimerService instance = new TimerService();

    protected TimerService() {
    }

    private void unlock() {
        GlobalContext.zpost("/app#unlock", TIMER_URI);
    }

    private void lock() {
        GlobalContext.zpost("/app#lock", TIMER_URI);
    }

    private Map<String, Timer> loadTimers() {
        // The cast is unchecked, and an empty TreeMap is supplied as the default value for the
        // lookup.
        return (Map<String, Timer>) GlobalContext.zget(TIMER_URI, new TreeMap<String, Timer>());
    }

    private void saveTimers(Map<String, Timer> timers) {
        GlobalContext.zput(TIMER_URI,timers);
    }

    public Timer createTimer(Long duration, Map<String, Object> data) {
        Calendar cal = Calendar.getInstance();
        // The duration is a millisecond offset from now and must not be null.
        cal.add(Calendar.MILLISECOND, duration.intValue());
        return createTimer(cal, data);
    }

    public Timer createTimer(Calendar cal, Map<String, Object> data) {
        String key = DateUtil.generateTimerKey(cal);
        Timer timer = new Timer(key, cal, data);
        // The key is generated before locking, and the put replaces any timer already stored under
        // the same key.
        lock();
        try
        {
        	Map<String, Timer> timers = loadTimers();
            timers.put(timer.getKey(), timer);
            saveTimers(timers);
        } finally { unlock(); }

        return timer;
    }

    protected Collection<Timer> getTimeoutTimers() {
        List<Timer> timerList = new ArrayList<Timer>();
        Calendar now = Calendar.getInstance();

        lock();
        try
        {
            Map<String, Timer> timers = loadTimers();

            for (Map.Entry<String, Timer> entry : timers.entrySet()) {
                TimerHandle timerHandle = new TimerHandle(entry.getKey());
                // Stops at the first key that is not yet timed out, so entries after it in the
                // map's iteration order are left for a later call.
                if (!timerHandle.isTimeout(now)) {
                    break;
                }
                timerList.add(entry.getValue());
            }

            // Removal happens after the scan so the map isn't changed while its entry set is being
            // iterated.
            for (Timer timer : timerList) {
                timers.remove(timer.getKey());
            }

            saveTimers(timers);

            return timerList;
        } finally { unlock(); }
    }

    public void fireTimeoutEvent() {
        Collection<Timer> timerList = getTimeoutTimers();
        for (Timer timer : timerList) {
            try {
                // eventName is taken out of the data map, so handlers receive only the remaining
                // entries. The timer is already gone from the store, so a failed fire is logged
                // and not retried.
                String eventName = (String) timer.getData().remove(EVENT_NAME_KEY);
                EventEngine.fire(eventName, timer.getData());
            } catch (Exception ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fireTimeoutEvent", "FAILED_FIRE_TIMEOUT_EVENT",
                        timer.getKey(), ex);
            }
        }
    }

    public void cancelTimer(String timerKey) {
        Timer timer = null;
        lock();
        try
        {
            Map<String, Timer> timers = loadTimers();
            timer = timers.remove(timerKey);
            // The map is saved back even when the key was absent.
            saveTimers(timers);
        } finally { unlock(); }

        if (timer == null) {
            logger.log(Level.WARNING, "TIMER_EVENT_NOT_EXIST", timerKey);
        }
    }
}
