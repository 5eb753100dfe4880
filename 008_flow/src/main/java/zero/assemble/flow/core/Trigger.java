package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * What a suspended activity waits for. External triggers wait on the outside world (a request, a
 * timer); the others on the flow itself, so a flow left with only those can not go on.
 */
public abstract class Trigger implements Serializable {
	private static final long serialVersionUID = 5043116476290862217L;

	public abstract boolean match(FlowContext context);

	public void register(FlowContext context) {
	}

	public void cancel(FlowContext context) {
	}

	public boolean isExternal() {
		return true;
	}
}
