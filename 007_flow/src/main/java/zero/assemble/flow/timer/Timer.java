/*
 * Holds one scheduled timer: its key, its due time as a Calendar and a data map, all serializable
 * so the object can be stored whole. TimerService creates and stores these, and getHandle gives a
 * handle carrying only the key.
 */
package zero.assemble.flow.timer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

/**
 * This class represents a timer event
 * and contains all the information regarding this timer.
 *
 */
public class Timer implements Serializable {

    private static final long serialVersionUID = 1254356698563782686L;

    private String key;
    private Map<String, Object> data;
    private Calendar calendar;

    public Timer(String key, Calendar calendar, Map<String, Object> data) {
        this.key = key;
        this.calendar = calendar;
        this.data = data;
    }

    public Map<String, Object> getData() {
        return this.data;
    }
    
    public String getKey() {
        return key;
    }
    
    public long getTimeRemaining() {
        // Goes negative once the due time has passed; e.g. due at 10,000 ms with now at 9,400 ms
        // gives 600.
        return calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }
    
    public TimerHandle getHandle() {
        return new TimerHandle(key);
    }
}
