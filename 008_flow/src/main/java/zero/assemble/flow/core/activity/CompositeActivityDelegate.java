package zero.assemble.flow.core.activity;

import java.util.List;

import zero.assemble.flow.core.Activity;

/**
 * A composite that runs an inner composite of the same name (the body of a loop). The inner one is
 * not an activity of the flow of its own: the delegate drives it under its own queue entries.
 */
public abstract class CompositeActivityDelegate implements CompositeActivity {
	private static final long serialVersionUID = 8135218096542286064L;

	private final CompositeActivity inner;

	public CompositeActivityDelegate(CompositeActivity inner) {
		this.inner = inner;
	}

	public CompositeActivity getInnerCompositeActivity() {
		return inner;
	}

	public String getName() {
		return inner.getName();
	}

	public List<Activity> getChildren() {
		return inner.getChildren();
	}

	public Activity getChild(String name) {
		return inner.getChild(name);
	}

	public void add(Activity activity) {
		inner.add(activity);
	}
}
