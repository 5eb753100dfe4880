/*
 * Drives the lifecycle of one flow instance, while subclasses supply flow-state storage, activity
 * state changes, notification and the working queue. Each flow or activity transition asks the
 * current state object for its successor, for example getState(a).execute(), and passes the result
 * to the abstract hooks. initialize() starts the flow and queues its root activity. Callers then
 * take work with findWorkItem(), which returns either a ready item or a suspended one whose
 * trigger now matches. Variable access is delegated to the flow's variable resolver.
 */
package zero.assemble.flow.core.impl;

import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.WorkItem;

public abstract class FlowContextImpl implements FlowContext {  
	protected abstract void setFlowState(FlowState state) ;
	protected abstract void notifyFlowStateChange(FlowState state) ;
	protected abstract void changeActivityState(Activity activity, ActivityState newState) ;
	protected abstract List<WorkItem> getWorkingQueue() ;
	
	protected String flowUri;
	protected String flowID ;
	
	protected FlowContextImpl(String flowURI, String flowID) {
		
		this.flowID = flowID;
		this.flowUri = flowURI;
	}
	
	public String getFlowID() { return flowID; }
	
	public String getFlowUri() { return flowUri ; }
	
	public String getFlowLocation() { return flowUri + "/" + flowID; }
	
	/**
	 * Records the state change first, then lets the activity initialize itself against this
	 * context.
	 */
	public void initilazeActivity(Activity a) {
		changeActivityState(a, getState(a).initilaize());
		a.initialize(this);
	}
	public void executeActivity(Activity a) {
		changeActivityState(a, getState(a).execute());
	}
	public void suspendActivity(Activity a) {
		changeActivityState(a, getState(a).suspend());
	}
	public void resumeActivity(Activity a) {
		changeActivityState(a, getState(a).resume());
	}
	public void completeActivity(Activity a) {
		changeActivityState(a, getState(a).complete());
	}
	public void disableActivity(Activity a) {
		changeActivityState(a, getState(a).disable());
	}
	/**
	 * The failed state is recorded before the flow's error handler is called with the activity and
	 * the throwable.
	 */
	public void checkActivityError(Activity a, Throwable t) {
		changeActivityState(a, getState(a).fail());
		Flow f = getFlow();
		f.handleError(this, a, t);
	}

	/**
	 * Stores the new state before notifying, so storage and notification carry the same value.
	 */
	private void changeFlowState(FlowState newState) {
		setFlowState(newState);
		notifyFlowStateChange(newState);
	}
	
	/**
	 * Leaves flowUri and flowID null, so getFlowLocation() returns "null/null" until a subclass
	 * sets them.
	 */
	public FlowContextImpl() {
		super();
	}
	/**
	 * The flow state moves first, then the flow initializes with this context, and only then is
	 * its root initialized and queued. With a null root the queue is left as it was.
	 */
	public void initialize() {
		changeFlowState(getFlowState().initialize());
		Flow f = getFlow();
		f.initialize(this);
		
		// first activity
    	Activity a = f.getRoot();
    	if (a != null) {
    		initilazeActivity(a);
    		addToWorkingQueue(a);
    	}
	}
	public void activate() {
		
	}
	public void complete() {
		changeFlowState(getFlowState().complete());
	}
	public void passivate() {
		changeFlowState(getFlowState().passivate());
	}
	public void fail() {
		changeFlowState(getFlowState().fail());
	}
	public void cancel() {
		changeFlowState(getFlowState().cancel());
	}
	/**
	 * Scans the queue in order and takes the first usable item. An item without a trigger is ready
	 * to run, and its activity is expected to be EXECUTING. An item with a trigger belongs to a
	 * SUSPENDED activity and is taken only if the trigger matches this context; the trigger is
	 * then cancelled and the activity resumed. Returns null for an empty queue or when nothing is
	 * ready.
	 */
	public WorkItem findWorkItem() {
		WorkItem result = null;
		List<WorkItem> workingQueue = getWorkingQueue();
		for (WorkItem wi : workingQueue) {
			Trigger t = wi.getTrigger();
			if (t == null) {
				assert(getState(wi.getActivityName()) == ActivityState.EXECUTING): wi.getActivityName();				
				result = wi;
				break;
			}
			else {
				assert(getState(wi.getActivityName()) == ActivityState.SUSPENDED): wi.getActivityName();
				if (t.match(this)) {
					t.cancel(this);
					result = wi;
					resumeActivity(getFlow().getActivity(wi.getActivityName()));
					break;
				}
			}
		}		
		// The chosen item is removed so it is handed out once; the removal happens after the loop
		// rather than inside the for-each.
		if (result != null) {
			boolean bOK = workingQueue.remove(result);
			assert(bOK);
		}
    	return result;
	}
	public boolean isWorkingQueueEmpty() {
		boolean result = false;		
		List<WorkItem> workingQueue = getWorkingQueue();
		
        result = workingQueue.isEmpty();
		return result;
	}
	/**
	 * Only items whose trigger reports itself as external count; items without a trigger or with
	 * internal triggers yield false.
	 */
	public boolean hasSuspendedActivities() {
		boolean result = false;
		
		List<WorkItem> workingQueue = getWorkingQueue();        
		for (WorkItem wi : workingQueue) {
			Trigger t = wi.getTrigger();
			if (t != null) {
				assert(getState(wi.getActivityName()) == ActivityState.SUSPENDED): wi.getActivityName();
				if (t.isExternal()) return true;
			}			
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> T getVariable(String variable) {
		return (T)getVariableResolver().getVariable(variable);
	}
	public void setVariable(String variable, Object value) {
		getVariableResolver().setVariable(variable, value);		
	}
}
