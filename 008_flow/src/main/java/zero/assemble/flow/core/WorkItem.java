package zero.assemble.flow.core;

/**
 * An activity that is ready to run: to execute, or to resume with the trigger that matched.
 */
public class WorkItem {
	private final Activity activity;
	private final Trigger trigger;
	private final ActivityContext activityContext;

	public WorkItem(Activity activity, Trigger trigger, ActivityContext activityContext) {
		this.activity = activity;
		this.trigger = trigger;
		this.activityContext = activityContext;
	}

	public Activity getActivity() {
		return activity;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public ActivityContext getActivityContext() {
		return activityContext;
	}

	/**
	 * @return true when the activity is done
	 */
	public boolean execute() throws Exception {
		return trigger == null ? activityContext.execute() : activityContext.resume(trigger);
	}
}
