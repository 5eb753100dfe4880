package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.timer.TimerService;
import zero.core.context.GlobalContext;

/**
 * Handler that manages the flow state changes:
 * 
 * SUSPENDED,
 * COMPLETED,
 * FAILED,
 * CANCELED
 *
 */
public class FlowStateChangeHandler {

	protected static final String EVENT_FLOW_STATE = "/event/flow-state";
	protected static final String EVENT_FLOW_CONTEXT = "/event/flowContext";
	protected static final String EVENT_FLOW_URI = "/event/flowURI";
	protected static final String EVENT_FLOW_ID = "/event/flowID";

	/**
	 * Simple handler to just manage the resulting flow states. Flow state is based off of whatever that
	 * was set on the flow context.
	 * 
	 * For SUSPENDED, COMPLETED, FAILED and CANCELED,
	 *  - persist or remove the flow instance according to the persist policy.
	 *  - schedule a cleanup timer if a cleanup timeout is configured for the state.
	 */
	public void onFlowStateChange() {

		String state = (String)GlobalContext.zget(EVENT_FLOW_STATE);
		// valueOf needs the exact enum name. An unknown or null state throws before anything is
		// persisted.
		FlowState flowState = FlowState.valueOf(state);

		switch (flowState) {
		case SUSPENDED:
		case COMPLETED:
		case FAILED:
		case CANCELED:
			FlowContext context = (FlowContext) GlobalContext.zget(EVENT_FLOW_CONTEXT);
			// Persisting comes first for every listed state. The cleanup timer below is an extra
			// step, not a replacement.
			this.persistInstance(context);
			
			PersistPolicy persistPolicy = context.getFlow().getPersistPolicy();
			// A timer is scheduled only for policy on with a state ready for cleanup, or for
			// policy failed with FAILED. Policy off never gets one.
			if ((PersistPolicy.on == persistPolicy && flowState.isReadyForCleanup()) || (PersistPolicy.failed == persistPolicy && flowState == FlowState.FAILED)) {
				// The key is per state, e.g. "/config/assemble/flow/cleanup-timeout#COMPLETED". No
				// configured value means no timer.
				Long timeout = (Long) GlobalContext.zget("/config/assemble/flow/cleanup-timeout#"+flowState, null);
				if (timeout != null) {
					Map<String, Object> timerEventData = new HashMap<String, Object>(4);
					// These keys use the same names FlowCleanupHandler reads under /event/.
					timerEventData.put("flowURI", context.getFlowUri());
					timerEventData.put("flowID", context.getFlowID());
					timerEventData.put("flow-state", flowState.toString());
					timerEventData.put("eventName", "cleanup");
					
					TimerService.instance.createTimer(
						timeout, 
						timerEventData);
				}
			}
			break;
		default:
		}
		

	}
	
	private void persistInstance(FlowContext flowCtx) {

		// Under policy failed, a FAILED instance is saved and a COMPLETED one is deleted.
		// SUSPENDED or CANCELED ones are left as stored.
		switch (flowCtx.getFlow().getPersistPolicy()) {
		case on:
			// save in any case regardless of what state the flow got in
			FlowContextManager.instance.updateInstance(flowCtx);
			break;
		case failed:
			FlowState state = flowCtx.getFlowState();
			if (state == FlowState.FAILED) {
				FlowContextManager.instance.updateInstance(flowCtx);
			} else if (state == FlowState.COMPLETED) {
				try {
					// A missing row just means there is nothing left to delete.
					FlowContextManager.instance.deleteInstance(flowCtx.getFlowID());
				} catch (FileNotFoundException fnfe) {
					// ignore
				}
			} 
			break;
		default:
			// do nothing and leave the flow instance alone.
		}
	}

}
