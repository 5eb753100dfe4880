package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;

/**
 * A flow cleanup handler to handle the dropping flow instance. 
 * The flow enter into CANCELED, FAILED, COMPLETED status, will be dropped.
 *
 */
public class FlowCleanupHandler
{

	private static final String CLASS_NAME = FlowCleanupHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowCleanupHandler.class.getPackage().getName() + ".messages");
	
	protected static final String EVENT_FLOW_URI = "/event/flowURI";
	protected static final String EVENT_FLOW_ID = "/event/flowID";
	protected static final String EVENT_FLOW_STATE = "/event/flow-state";

	/**
	 * The handler to drop the flow instance named by the event, if the flow
	 * is in a final state.
	 */
	public void onCleanup() {

		// The event fields are read from the global context under /event/. An unknown or null
		// state fails in valueOf below.
		String flowURI = (String) GlobalContext.zget(EVENT_FLOW_URI);
		String flowID = (String) GlobalContext.zget(EVENT_FLOW_ID);
		String flowState = (String) GlobalContext.zget(EVENT_FLOW_STATE);
		
		try {
			// Only final states are dropped. Any other state is logged as a warning and the
			// instance is kept.
			switch (FlowState.valueOf(flowState)) {
			case COMPLETED:
			case FAILED:
			case CANCELED:
				FlowManager.instance.cleanUpFlowInstance(flowURI, flowID);
				break;
			default:
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "CANNOT_DELETE_FLOW", new Object[] { flowURI, flowID, flowState });
				}
			}
		} catch (FileNotFoundException fe) {
			// An instance that is already gone is not an error here and is only logged at FINE.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "FLOW_NOT_FOUND", new Object[] { flowURI, flowID });
			}
		}

		// This is logged on every call, including when nothing was removed.
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "CLEAN_UP_FLOW", new Object[] { flowURI, flowID});
		}
	}
}
