package zero.assemble.flow.core;

/**
 * The states of an activity in one flow instance. Each transition returns the next state and
 * throws FlowException where the move is not allowed. An activity that ended may be initialized
 * again (the body of a loop runs once per pass).
 */
public enum ActivityState {
	UNINITIALIZED, INITIALIZED, EXECUTING, SUSPENDED, COMPLETED, FAILED, DISABLED;

	public ActivityState initilaize() {
		return to(INITIALIZED, UNINITIALIZED, INITIALIZED, COMPLETED, FAILED, DISABLED);
	}

	public ActivityState execute() {
		return to(EXECUTING, INITIALIZED);
	}

	public ActivityState suspend() {
		return to(SUSPENDED, EXECUTING);
	}

	public ActivityState resume() {
		return to(EXECUTING, SUSPENDED);
	}

	public ActivityState complete() {
		return to(COMPLETED, EXECUTING);
	}

	public ActivityState disable() {
		return to(DISABLED, INITIALIZED);
	}

	public ActivityState fail() {
		return to(FAILED, INITIALIZED, EXECUTING, SUSPENDED);
	}

	private ActivityState to(ActivityState next, ActivityState... from) {
		for (ActivityState state : from) {
			if (state == this) {
				return next;
			}
		}
		throw new FlowException("An activity can not go from " + this + " to " + next);
	}
}
