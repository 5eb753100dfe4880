/*
 * Runs when a timeout choice fires, taking the flow URI and instance id from the event context and
 * passing them to the flow manager.
 */
package zero.assemble.flow.handler;

import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;

/**
 * Resumes the flow instance named by the timeout event
 * 
 */
public class TimeoutChoiceHandler {
	
	private static final String CLASS_NAME = TimeoutChoiceHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, TimeoutChoiceHandler.class.getPackage().getName() + ".messages");

	public void onPick() throws Exception {

        String flowURI = (String) GlobalContext.zget("/event/flowURI");
        String flowID = (String) GlobalContext.zget("/event/flowID");

        // Any exception from the resume, including a missing instance, is passed to the caller.
        FlowManager.instance.resumeFlowInstance(flowURI, flowID);

	}
}
