package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;

/**
 * A composite that starts its children as nextChildren allows. Each child it starts is queued
 * with an internal trigger right behind it, which matches once the child has ended; the composite
 * then asks nextChildren again with that child, until nextChildren says all are done. So the end of
 * each child is handled before anything queued later runs.
 */
public abstract class BaseCompositeActivity implements CompositeActivity {
	private static final long serialVersionUID = -3407957432829917117L;

	private final String name;
	protected List<Activity> children = new ArrayList<Activity>();

	public BaseCompositeActivity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Activity> getChildren() {
		return children;
	}

	public Activity getChild(String name) {
		for (Activity child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public void add(Activity activity) {
		children.add(activity);
	}

	/**
	 * Validates the nested composites.
	 */
	public void validate() {
		for (Activity child : children) {
			if (child instanceof CompositeActivityDelegate) {
				child = ((CompositeActivityDelegate) child).getInnerCompositeActivity();
			}
			if (child instanceof BaseCompositeActivity) {
				((BaseCompositeActivity) child).validate();
			}
		}
	}

	public void initilazeChildren(ActivityContext context) {
		for (Activity child : children) {
			context.getFlowContext().initilazeActivity(child);
		}
	}

	/**
	 * @param finished the child that has just ended, or null at the start
	 * @return the children to start now; empty to wait for running ones; null when all are done
	 */
	protected abstract List<Activity> nextChildren(ActivityContext context, Activity finished);

	public void initialize(ActivityContext context) {
	}

	public boolean execute(ActivityContext context) throws Exception {
		initilazeChildren(context);
		return start(context, nextChildren(context, null));
	}

	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		return start(context, nextChildren(context, getChild(((ChildEnded) trigger).child)));
	}

	/**
	 * @return true when all children are done, false when the composite waits on them
	 */
	private boolean start(ActivityContext context, List<Activity> next) {
		if (next == null) {
			return true;
		}
		for (Activity child : next) {
			context.getFlowContext().addToWorkingQueue(child);
			context.registerTrigger(new ChildEnded(child.getName()));
		}
		return false;
	}

	/**
	 * Matches when the child has completed or failed.
	 */
	static class ChildEnded extends Trigger {
		private static final long serialVersionUID = 6418820458203180547L;

		private final String child;

		ChildEnded(String child) {
			this.child = child;
		}

		@Override
		public boolean match(FlowContext context) {
			ActivityState state = context.getState(child);
			return state == ActivityState.COMPLETED || state == ActivityState.FAILED;
		}

		@Override
		public boolean isExternal() {
			return false;
		}
	}
}
