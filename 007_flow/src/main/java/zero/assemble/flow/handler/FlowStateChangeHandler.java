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
 * Assemble policy
 * <ul>
 * <li>on SUSPENDED, COMPLETED, FAILED, CANCELED
 * <ul>
 * <li>persist flow if asked</li>
 * <li>create a timer event for clean up</li>
 * </ul>
 * </ul>
 * 
 */
public class FlowStateChangeHandler {

	protected static final String EVENT_FLOW_STATE = "/event/flow-state"; // $NON-NLS-1$
	protected static final String EVENT_FLOW_CONTEXT = "/event/flowContext"; // $NON-NLS-1$

	protected static final String EVENT_FLOW_URI = "/event/flowURI"; // $NON-NLS-1$
	protected static final String EVENT_FLOW_ID = "/event/flowID"; // $NON-NLS-1$

	public void onFlowStateChange() {

		String state = (String)GlobalContext.zget(EVENT_FLOW_STATE);
		FlowState flowState = FlowState.valueOf(state);

		// For the four states below, the context must be present, because its flow and persist
		// policy are read without a null check.
		FlowContext context = (FlowContext)GlobalContext.zget(EVENT_FLOW_CONTEXT);

		// Other states fall through the switch and do nothing.
		switch (flowState) {
		case SUSPENDED:
		case COMPLETED:
		case FAILED:
		case CANCELED:
			persistInstance(context);

			// A cleanup timer is scheduled under the same conditions in which persistInstance
			// writes the record.
			PersistPolicy persistPolicy = context.getFlow().getPersistPolicy();
			// if persistPolicy is on and flowState is ready for cleanup, then clean up
			// else if persistPolicy is failed and flowState is FAILED, then clean up
			if ((PersistPolicy.on == persistPolicy && flowState.isReadyForCleanup()) ||
				(PersistPolicy.failed == persistPolicy && flowState == FlowState.FAILED) ){

				// look up the cleanup timeout configured for this state
				Long timeout = (Long)GlobalContext.zget(FlowURIs.FLOW_TIMEOUT_VALUE + "#" + flowState, null);
				// The timeout is looked up per state, for example ".../cleanup-timeout#COMPLETED".
				// Without a configured value no timer is created, and the instance stays.
				if (timeout != null) {
					// These keys match the names FlowCleanupHandler reads under /event.
					Map<String, Object> timerEventData = new HashMap<String, Object>(4);
					timerEventData.put("flowURI", context.getFlowUri());
					timerEventData.put("flowID", context.getFlowID());
					timerEventData.put("flow-state", flowState.toString());
					timerEventData.put("eventName", "cleanup");
					TimerService.instance.createTimer(timeout, timerEventData);
				}
			}
			break;
		}
	}

	/**
	 * The "on" policy stores every final or suspended state. The "failed" policy stores only
	 * FAILED, and on COMPLETED it removes any earlier record. Other policies persist nothing.
	 */
	private void persistInstance(FlowContext flowCtx) {

		switch (flowCtx.getFlow().getPersistPolicy()) {
		case on:
			FlowContextManager.instance.updateInstance(flowCtx);
			break;
		case failed:
			FlowState flowState = flowCtx.getFlowState();
			if (flowState == FlowState.FAILED) {
				FlowContextManager.instance.updateInstance(flowCtx);
			} else if (flowState == FlowState.COMPLETED) {
                // make sure that if there is an existing record with the same flowId, it is removed
                try {
                    FlowContextManager.instance.deleteInstance(flowCtx.getFlowID());
                } catch (FileNotFoundException fnfe) {
                    // can be safely ignored
                }
            }
            break;
		}
	}
}
