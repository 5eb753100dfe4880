/*
 * Waits for a fixed moment. register asks TimerService for a timer at due that carries the flow's
 * URI, its ID and the event name pick, and keeps the handle so that cancel can stop it.
 */
package zero.assemble.flow.splice.trigger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.timer.TimerHandle;
import zero.assemble.flow.timer.TimerService;

/**
 * Matches once its time has come. Registered, it sets a timer whose event "pick" resumes the flow
 * instance at that time.
 */
public class TimeoutTrigger extends Trigger {
	private static final long serialVersionUID = 2235460950137337165L;

	private final Calendar due;
	private TimerHandle handle;

	public TimeoutTrigger(Calendar due) {
		this.due = due;
	}

	@Override
	public boolean match(FlowContext context) {
		// True at or after due; an equal time counts as due, because before returns false then.
		return !Calendar.getInstance().before(due);
	}

	@Override
	public void register(FlowContext context) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("flowURI", context.getFlowUri());
		data.put("flowID", context.getFlowID());
		data.put("eventName", "pick");
		handle = TimerService.instance.createTimer(due, data).getHandle();
	}

	@Override
	public void cancel(FlowContext context) {
		if (handle != null) {
			handle.cancel();
			// Clearing the handle makes a second cancel do nothing.
			handle = null;
		}
	}
}
