/*
 * Handles each flow request by deciding whether it starts a new instance or resumes an existing
 * one. The flow URI comes from the matched path in the handler's instance data, or from the
 * request path plus the flow file name when there is none. A path-info of the form
 * "/<id>/<selector>" names an instance to resume and stores the selector in the request context
 * for the flow to read.
 */
package zero.assemble.flow.handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.timer.TimerService;
import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;

/**
 * The default interpreter used for all flows. The FlowInterpreter creates a new
 * flow instance, resumes a suspended flow and now and then fires pending
 * timeout events through the TimerService
 * 
 */
public class FlowInterpreter implements Interpreter {

	private static final String CLASS_NAME = FlowInterpreter.class.getCanonicalName();

	private static final String MATCHED_PATH = GlobalContextURIs.getRelativeUri("/event", "/event/matchedPath");

	private static final String PATH_INFO = GlobalContextURIs.getRelativeUri("/event", "/event/pathInfo");

	private static final Logger logger = Logger.getLogger(CLASS_NAME, FlowInterpreter.class.getPackage().getName() + ".messages");

	@Override
	public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {

		String flowID = null, flowURI = null, relativePath = null;

		Map<String, Object> instanceData = handlerInfo.instanceData;
		File flowFile = new File(handlerInfo.handler);

		// With no instance data the request path and file name are joined as they are, with no
		// separator added.
		if (instanceData != null) {
			flowURI = (String)instanceData.get(MATCHED_PATH);
			relativePath = (String)instanceData.get(PATH_INFO);
		} else {
			flowURI = (String) GlobalContext.zget("/request/path");
			flowURI += flowFile.getName();
		}
		// "".endsWith(x) is true only for an empty x, so this test passes for any non-empty
		// path-info.
		if (relativePath != null && !"".endsWith(relativePath)) {
			// The leading slash yields an empty first element, so "/<id>/<selector>" splits into
			// exactly three parts; any other count is rejected.
			String splitPathInfo[] = relativePath.split("/");
			if (splitPathInfo.length != 3) {
				throw new FileNotFoundException("Illegal flow instance path in request URL " + relativePath);
			}
			if (!FlowIdCreator.match(splitPathInfo[1])) {
				throw new FileNotFoundException("Illegal flow instance id in request URL " + relativePath);
			}
			flowID = splitPathInfo[1];
			GlobalContext.zput(FlowURIs.REQUEST_FLOW_SELECTOR_URI, splitPathInfo[2]);
		}

		// The two declared checked exceptions and unchecked ones pass through unchanged; any other
		// checked exception from the manager is wrapped in a RuntimeException.
		try {
			if (flowID == null) {
				
				FlowManager.instance.startFlowInstance(flowURI, flowFile);
			} else {
				FlowManager.instance.resumeFlowInstance(flowURI, flowID);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (NoSuchMethodException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Math.random() is below or equal to 0.2 about one time in five, so pending timeouts are
		// fired on roughly a fifth of the calls.
		if (Math.random() <= 0.2) {
			TimerService.instance.fireTimeoutEvent();
		}
	}

}
