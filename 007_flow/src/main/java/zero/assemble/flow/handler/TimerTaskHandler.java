/*
 * Answers a timer event by asking the timer service to fire pending timeout events, logging
 * receipt only when FINER logging is on.
 */
package zero.assemble.flow.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.timer.TimerService;

public class TimerTaskHandler {

	private static final String CLASS_NAME = TimerTaskHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, TimerTaskHandler.class.getPackage().getName() + ".messages");

	public void onTimer() {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "REQUEST_RECEIVED"); // $NON-NLS-1$
		}
		TimerService.instance.fireTimeoutEvent();
		if (logger.isLoggable(Level.FINER)) {
			;
		}

	}
}
