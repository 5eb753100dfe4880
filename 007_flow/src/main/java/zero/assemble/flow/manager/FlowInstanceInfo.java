/*
 * Takes a snapshot of a flow instance when it is built: id, URI and state text are copied from the
 * context. Only with verbose are the state log and the error list read from the global context,
 * under the instance's path. Otherwise getLogs and getErrors return null.
 */
package zero.assemble.flow.manager;

import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.core.context.GlobalContext;

/**
 * What is known of a flow instance: id, URI and state, and with verbose its state log and errors.
 */
public class FlowInstanceInfo {
	private final String id;
	private final String uri;
	private final String state;
	private List<Map<String, Object>> logs;
	private List<Map<String, Object>> errors;

	public FlowInstanceInfo(FlowContext context, boolean verbose) {
		id = context.getFlowID();
		uri = context.getFlowUri();
		// The state is stored as its toString text, so a later change of state in the context does
		// not show here.
		state = context.getFlowState().toString();
		if (verbose) {
			logs = GlobalContext.zget(context.getGCPath() + "/" + SpliceFlowContext.FLOW_LOGS);
			errors = GlobalContext.zget(context.getGCPath() + "/" + SpliceFlowContext.FLOW_ERRORS);
		}
	}

	public String getId() {
		return id;
	}

	public String getUri() {
		return uri;
	}

	public String getState() {
		return state;
	}

	public List<Map<String, Object>> getLogs() {
		return logs;
	}

	public List<Map<String, Object>> getErrors() {
		return errors;
	}
}
