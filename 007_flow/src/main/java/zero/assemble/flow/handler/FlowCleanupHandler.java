/*
 * Removes a finished flow instance when a cleanup event arrives, reading the flow URI, instance id
 * and state from the event context. Only a terminal state (completed, failed or canceled) leads to
 * removal through the flow manager; any other state is logged as a warning and left in place.
 */
package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;

public class FlowCleanupHandler {

	private static final String CLASS_NAME = FlowCleanupHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowCleanupHandler.class.getPackage().getName() + ".messages");

	protected static final String EVENT_FLOW_URI = "/event/flowURI"; // $NON-NLS-1$
	protected static final String EVENT_FLOW_ID = "/event/flowID"; // $NON-NLS-1$
	protected static final String EVENT_FLOW_STATE = "/event/flow-state"; // $NON-NLS-1$

	public void onCleanup() {

		final String flowURI = (String)GlobalContext.zget(EVENT_FLOW_URI);
		final String flowID = (String)GlobalContext.zget(EVENT_FLOW_ID);
		final String flowState = (String)GlobalContext.zget(EVENT_FLOW_STATE);

		try {
			// FlowState.valueOf throws if the state is null or not an enum name, and that
			// exception is not caught here.
			switch (FlowState.valueOf(flowState)) {
			case COMPLETED:
			case FAILED:
			case CANCELED:
				FlowManager.instance.cleanUpFlowInstance(flowURI, flowID);
				break;
			default:
				logger.log(Level.WARNING, "CANNOT_DELETE_FLOW", new Object[]{flowURI, flowID, flowState});
				break;
			}
		} catch (FileNotFoundException fe) {
			logger.log(Level.FINE, "FLOW_NOT_FOUND", new Object[]{flowURI, flowID});
		}
		// Logged on every path that gets here, including the warning branch and the not-found
		// branch.
		logger.log(Level.FINE, "CLEAN_UP_FLOW", new Object[]{flowURI, flowID});
	}
}
