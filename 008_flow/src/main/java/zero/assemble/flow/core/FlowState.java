package zero.assemble.flow.core;

/**
 * The states of a flow instance. Each transition returns the next state and throws FlowException
 * where the move is not allowed. A resumed instance stays SUSPENDED while it runs, so it may
 * complete or be suspended again from there.
 */
public enum FlowState {
	CREATED, RUNNING, SUSPENDED, COMPLETED, FAILED, CANCELED;

	public FlowState initialize() {
		return to(RUNNING, CREATED);
	}

	public FlowState complete() {
		return to(COMPLETED, RUNNING, SUSPENDED);
	}

	public FlowState passivate() {
		return to(SUSPENDED, RUNNING, SUSPENDED);
	}

	public FlowState fail() {
		return to(FAILED, CREATED, RUNNING, SUSPENDED);
	}

	public FlowState cancel() {
		return to(CANCELED, CREATED, RUNNING, SUSPENDED);
	}

	public boolean isReadyForCleanup() {
		return this == COMPLETED || this == FAILED || this == CANCELED;
	}

	/**
	 * @param transition the name of a transition: initialize, complete, passivate, fail or cancel
	 */
	public FlowState transit(String transition) {
		if ("initialize".equals(transition)) {
			return initialize();
		} else if ("complete".equals(transition)) {
			return complete();
		} else if ("passivate".equals(transition)) {
			return passivate();
		} else if ("fail".equals(transition)) {
			return fail();
		} else if ("cancel".equals(transition)) {
			return cancel();
		}
		throw new FlowException("Unknown flow state transition \"" + transition + "\"");
	}

	private FlowState to(FlowState next, FlowState... from) {
		for (FlowState state : from) {
			if (state == this) {
				return next;
			}
		}
		throw new FlowException("A flow can not go from " + this + " to " + next);
	}
}
