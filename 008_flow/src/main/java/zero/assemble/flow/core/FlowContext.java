package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * One instance of a flow: its state, the states of its activities and links, its variables and
 * the queue of activities that run or wait.
 */
public interface FlowContext extends Serializable {
	String getFlowID();

	String getFlowUri();

	String getFlowLocation();

	String getAbsoluteUri();

	/**
	 * @return the global context URI under which the instance keeps its data
	 */
	String getGCPath();

	Flow getFlow();

	FlowState getFlowState();

	void initialize();

	void activate();

	void complete();

	void passivate();

	void fail();

	void cancel();

	void initilazeActivity(Activity activity);

	void executeActivity(Activity activity);

	void suspendActivity(Activity activity);

	void resumeActivity(Activity activity);

	void completeActivity(Activity activity);

	void disableActivity(Activity activity);

	/**
	 * Marks the activity failed and lets the flow handle the error; throws when it is not handled.
	 */
	void checkActivityError(Activity activity, Throwable errorData);

	ActivityState getState(Activity activity);

	ActivityState getState(String activityName);

	/**
	 * @return the next activity ready to run, taken off the queue, or null
	 */
	WorkItem findWorkItem();

	boolean isWorkingQueueEmpty();

	/**
	 * @return true when an activity waits on an external trigger
	 */
	boolean hasSuspendedActivities();

	/**
	 * Starts the activity and queues it to run.
	 */
	void addToWorkingQueue(Activity activity);

	/**
	 * Queues the activity to resume when the trigger matches.
	 */
	void registerTrigger(Activity activity, Trigger trigger);

	VariableResolver getVariableResolver();

	<T> T getVariable(String variable);

	void setVariable(String variable, Object value);

	<T> T getVariableMetadata(String variable, String name);

	void setVariableMetadata(String variable, String name, Object value);

	Boolean getLinkState(String linkID);

	void setLinkState(String linkID, Boolean state);

	void prepareSerialization();
}
