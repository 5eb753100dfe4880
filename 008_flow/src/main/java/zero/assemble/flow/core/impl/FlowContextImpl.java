package zero.assemble.flow.core.impl;

import java.io.Serializable;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.WorkItem;

/**
 * Default implementation of the FlowContext interface
 */
@SuppressWarnings("serial")
public abstract class FlowContextImpl implements FlowContext {

	/**
	 * Flow URI
	 */
	protected String flowUri;
	/**
	 * Flow ID.
	 */
	protected String flowID;

	/**
	 * Creates a flow context with the given flow URI and flow ID.
	 */
	protected FlowContextImpl(String flowURI, String flowID) {
		this.flowID = flowID;
		this.flowUri = flowURI;
	}

	protected abstract void setFlowState(FlowState flowState);
	protected abstract void notifyFlowStateChange(FlowState flowState);
	protected abstract void changeActivityState(Activity activity, ActivityState state);
	/**
	 * findWorkItem removes entries from the returned list, so it must be the live, mutable queue.
	 */
	protected abstract List<WorkingQueueItem> getWorkingQueue();

	public FlowContextImpl() {
	}

	/*
	 * --------------------------------------------------------
	 *                 FlowContext implementation
	 * --------------------------------------------------------
	 */

	public String getFlowID() {
		return flowID;
	}

	public String getFlowUri() {
		return flowUri;
	}

	 public String getFlowLocation() {
		// e.g. URI "flows/order" and ID "42" give "flows/order/42".
		return flowUri + "/" + flowID;
	 }

	 public void initilazeActivity(Activity activity) {
		 // The next state always comes from the activity's current state object, and is then
		 // applied by the subclass.
		 changeActivityState(activity, getState(activity).initilaize());
	 }

	 public void executeActivity(Activity activity) {
		 changeActivityState(activity, getState(activity).execute());
	 }

	 public void suspendActivity(Activity activity) {
		 changeActivityState(activity, getState(activity).suspend());
	 }

	 public void resumeActivity(Activity activity) {
		 changeActivityState(activity, getState(activity).resume());
	 }

	 public void completeActivity(Activity activity) {
		 changeActivityState(activity, getState(activity).complete());
	 }

	 public void disableActivity(Activity activity) {
		 changeActivityState(activity, getState(activity).disable());
	 }

	 public void checkActivityError(Activity activity, Throwable errorData) {
		 /*
		  * If there is an unhandled error change current state to Error state
		  * and let the flow handle the error
		  */
		 changeActivityState(activity, getState(activity).fail());

		 Flow flow = this.getFlow();

		 flow.handleError(this, activity, errorData);
	 }

	 /*
	  * ------------------------------------------
	  *               Flow state management
	  * ------------------------------------------
	  */

	 /**
	  * Switch current flow state to the given state and notify the state change.
	  * @param flowState the new flow state
	  */
	 private void changeFlowState(FlowState flowState) {
		 // State is set before listeners are notified, so they observe the new state.
		 setFlowState(flowState);
		 notifyFlowStateChange(flowState);
	 }

	 @Override
	 public void initialize() {
			// The flow state changes before the flow initializes. A flow with no root leaves the
			// queue empty.
			changeFlowState(getFlowState().initialize());
			Flow flow = getFlow();
			flow.initialize(this);

			// Initialize the root activity and put it into the working queue
			Activity activity = flow.getRoot();
			if (activity != null) {
				initilazeActivity(activity);
				addToWorkingQueue(activity);
			}
		}

	 @Override
	 public void activate() {
	 }

	 @Override
	 public void complete() {
		 changeFlowState(getFlowState().complete());
	 }

	 @Override
	 public void passivate() {
		 changeFlowState(getFlowState().passivate());
	 }

	 @Override
	 public void fail() {
		 changeFlowState(getFlowState().fail());
	 }

	 @Override
	 public void cancel() {
		 changeFlowState(getFlowState().cancel());
	 }

	 protected abstract WorkItem createWorkItem(WorkingQueueItem readyItem);

	 /*
	  * -----------------------------------------------------------
	  *                        Working Queue management
	  * -----------------------------------------------------------
	  */

	 @Override
	 public WorkItem findWorkItem() {
		 /**
		  * Traverse all the entries in the working queue and find a suitable entry
		  * there. A suitable entry could be an entry without any trigger attached or
		  * an entry that has a trigger and the trigger matches the current flow
		  * context.
		  */
		 WorkingQueueItem readyItem = null;
		 List<WorkingQueueItem> workingQueue = getWorkingQueue();
		 // Queue order decides: the first ready item wins. Untriggered items are expected to be
		 // EXECUTING and are taken at once. Triggered items are expected to be SUSPENDED and are
		 // taken only when their trigger matches.
		 for (WorkingQueueItem item : workingQueue) {
			 Trigger trigger = item.getTrigger();
			 if (trigger == null) {
				 assert (getState(item.getActivityName()) == ActivityState.EXECUTING) : item.getActivityName();
				 readyItem = item;
				 break;
			 } else {
				 assert ( getState(item.getActivityName()) == ActivityState.SUSPENDED) : item.getActivityName();
				 // -- check if trigger matches the current context data
				 if ( trigger.match(this) ) {
					 // The matched trigger is cancelled and the activity resumed before the item
					 // leaves the queue, so the trigger cannot fire twice.
					 trigger.cancel(this);	// -- cancel the trigger if it has been matched
					 readyItem = item;
					 resumeActivity( getFlow().getActivity(item.getActivityName()) );
					 break;
				 }
			 }
		 }

		 WorkItem result = null;
		 // When nothing is ready, null is returned and the queue is left unchanged.
		 if ( readyItem != null) {
			 /*
			  * Remove the ready item from the working queue and create a
			  * corresponding WorkItem object to return back
			  */
			 boolean bOK = workingQueue.remove(readyItem);
			 // Only checked with assertions enabled. Removal finds the item by equals, which
			 // WorkingQueueItem does not override.
			 assert (bOK);

			 result = createWorkItem(readyItem);
		 }

		 return result;
	 }

	 @Override
	 public boolean isWorkingQueueEmpty() {
		 List<WorkingQueueItem> workingQueue = getWorkingQueue();
		 return workingQueue.isEmpty();
	 }

	 @Override
	 public boolean hasSuspendedActivities() {
		 // Only external triggers count. A queue that holds only internal triggers reports false.
		 boolean result = false;
		 // -- find a working queue entry that has an external trigger
		List<WorkingQueueItem> workingQueue = getWorkingQueue();
		 for (WorkingQueueItem item : workingQueue) {
			 Trigger trigger = item.getTrigger();
			 if (trigger != null) {
				 assert ( getState(item.getActivityName()) == ActivityState.SUSPENDED) : item.getActivityName();
				 if ( trigger.isExternal() ) {
					 return true; // -- we found one
				 }
			 }
		 }

		 return result;
	 }

	@Override
	public <T> T getVariable(String variable) {
		// Unchecked cast: if T does not match, the ClassCastException appears at the caller's
		// assignment.
		return (T) getVariableResolver().getVariable(variable);
	}

	@Override
	public void setVariable(String variable, Object value) {
		getVariableResolver().setVariable(variable, value);
	}
	/**
	 * Working Queue item
	 *
	 */
	public static class WorkingQueueItem implements Serializable {
		private static final long serialVersionUID = 4180013963753339573L;
		public String activityName;
		public Trigger trigger;
		public WorkingQueueItem(Activity activity, Trigger trigger) {
			super();
			// Only the activity name is kept. The Activity is looked up again through
			// getFlow().getActivity when the item is taken.
			activityName = activity.getName();
			this.trigger = trigger;
		}
		public String getActivityName() {
			return activityName;
		}
		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}

		public Trigger getTrigger() {
			return trigger;
		}
		public void setTrigger(Trigger trigger) {
			this.trigger = trigger;
		}

	}
}
