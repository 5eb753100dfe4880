package zero.assemble.flow.manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.WorkItem;
import zero.core.logging.LogHelper;

/**
 * Starts, resumes and removes flow instances. An instance runs until no activity is ready: it then
 * completes when nothing is left, or is suspended while an activity waits on a request or a timer.
 */
public class FlowManager {
	private static final String CLASS_NAME = FlowManager.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowManager.class.getPackage().getName() + ".messages");

	public static final FlowManager instance = FlowFactory.getInstance().createFlowManager();

	public FlowManager() {
	}

	/**
	 * Creates an instance of the flow in the file, reached at flowURI, and runs it.
	 */
	public void startFlowInstance(String flowURI, File flowFile) throws Exception {
		FlowTemplate template = FlowTemplateManager.instance.getFlowTemplate(flowFile);
		FlowContext context = FlowContextManager.instance.createInstance(flowURI, template);
		context.initialize();
		run(context);
	}

	/**
	 * Runs the stored instance again, with the activities whose triggers now match.
	 * 
	 * @throws FileNotFoundException when there is no such instance of the flow waiting
	 */
	public void resumeFlowInstance(String flowURI, String flowID) throws Exception {
		FlowContext context = FlowContextManager.instance.retrieveInstance(flowURI, flowID);
		if (context.getFlowState() != FlowState.SUSPENDED) {
			throw new FileNotFoundException("The flow instance " + flowURI + "/" + flowID + " is " + context.getFlowState());
		}
		context.activate();
		run(context);
	}

	public void cleanUpFlowInstance(String flowURI, String flowID) throws FileNotFoundException {
		FlowContextManager.instance.deleteInstance(flowID);
	}

	protected void run(FlowContext context) throws Exception {
		WorkItem item;
		while ((item = context.findWorkItem()) != null) {
			try {
				item.execute();
			} catch (Exception ex) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "run", "ACTIVITY_FAILED",
						new Object[] { item.getActivity().getName(), context.getFlowLocation(), ex.getMessage() }, ex);
				try {
					context.checkActivityError(item.getActivity(), ex);
				} catch (RuntimeException unhandled) {
					context.fail();
					throw unhandled;
				}
			}
		}
		if (context.isWorkingQueueEmpty()) {
			context.complete();
		} else if (context.hasSuspendedActivities()) {
			context.passivate();
		} else {
			context.fail();
			throw new FlowException("The flow " + context.getFlowLocation() + " waits on nothing that can happen");
		}
	}
}
