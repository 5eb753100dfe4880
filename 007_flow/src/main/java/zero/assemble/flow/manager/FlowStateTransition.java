package zero.assemble.flow.manager;

import zero.assemble.flow.core.FlowState;

/**
 * The outcome of a state transition: the state before and after (null when refused).
 */
public class FlowStateTransition {
	private final FlowState from;
	private final FlowState to;

	public FlowStateTransition(FlowState from, FlowState to) {
		this.from = from;
		this.to = to;
	}

	public FlowState getFrom() {
		return from;
	}

	public FlowState getTo() {
		return to;
	}
}
