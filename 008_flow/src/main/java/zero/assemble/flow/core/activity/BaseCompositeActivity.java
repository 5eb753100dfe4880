package zero.assemble.flow.core.activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;

/**
 * A composite that starts its children as nextChildren allows. It waits on an internal trigger
 * that matches when one of its children has ended, and asks nextChildren again with that child,
 * until nextChildren says all are done. Which children were seen to end is kept in the trigger,
 * that is in the flow instance.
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
		return start(context, nextChildren(context, null), new HashSet<String>());
	}

	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		ChildEnded ended = (ChildEnded) trigger;
		Activity child = getChild(ended.child);
		ended.handled.add(ended.child);
		return start(context, nextChildren(context, child), ended.handled);
	}

	private boolean start(ActivityContext context, List<Activity> next, Set<String> handled) {
		if (next == null) {
			return true;
		}
		for (Activity child : next) {
			context.getFlowContext().addToWorkingQueue(child);
		}
		context.registerTrigger(new ChildEnded(getName(), handled));
		return false;
	}

	/**
	 * Matches when a child of the composite has completed or failed and was not handled yet.
	 */
	static class ChildEnded extends Trigger {
		private static final long serialVersionUID = 6418820458203180547L;

		private final String composite;
		private final HashSet<String> handled;
		private String child;

		ChildEnded(String composite, Set<String> handled) {
			this.composite = composite;
			this.handled = new HashSet<String>(handled);
		}

		@Override
		public boolean match(FlowContext context) {
			CompositeActivity activity = context.getFlow().getActivity(composite);
			for (Activity c : activity.getChildren()) {
				ActivityState state = context.getState(c);
				if ((state == ActivityState.COMPLETED || state == ActivityState.FAILED) && !handled.contains(c.getName())) {
					child = c.getName();
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean isExternal() {
			return false;
		}
	}
}
