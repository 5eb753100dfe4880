/*
 * Combines the triggers of a pick's choices: register and cancel are passed to each of them, and
 * match succeeds as soon as one of them matches.
 */
package zero.assemble.flow.splice.trigger;

import java.util.LinkedHashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;

/**
 * The triggers of the choices of a pick, by choice name: it matches when one of them does, and
 * remembers which.
 */
public class PickTrigger extends Trigger {
	private static final long serialVersionUID = -5286412049813012224L;

	/**
	 * Insertion order decides which choice wins when several match at once, because the first one
	 * added is checked first.
	 */
	private final Map<Object, Trigger> triggers = new LinkedHashMap<Object, Trigger>();
	private Object matchedTriggerName;

	public Map<Object, Trigger> getTriggers() {
		return triggers;
	}

	public Object getMatchedTriggerName() {
		return matchedTriggerName;
	}

	@Override
	public boolean match(FlowContext context) {
		for (Map.Entry<Object, Trigger> entry : triggers.entrySet()) {
			if (entry.getValue().match(context)) {
				// A false result leaves the previously matched name as it was.
				matchedTriggerName = entry.getKey();
				return true;
			}
		}
		return false;
	}

	@Override
	public void register(FlowContext context) {
		for (Trigger trigger : triggers.values()) {
			trigger.register(context);
		}
	}

	@Override
	public void cancel(FlowContext context) {
		for (Trigger trigger : triggers.values()) {
			trigger.cancel(context);
		}
	}
}
