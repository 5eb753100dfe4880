package zero.assemble.flow.manager;

import java.util.Calendar;
import java.util.Map;

/**
 * A queue of events to fire once their time has come.
 */
public interface TimeoutManager {
	void registerTimeoutEvent(int timeout, Map<String, Object> eventData);

	void registerTimeoutEvent(Calendar cal, Map<String, Object> eventData);

	void fireTimeoutEvents();

	void cancelTimeoutEvent(Calendar cal, Map<String, Object> eventData);
}
