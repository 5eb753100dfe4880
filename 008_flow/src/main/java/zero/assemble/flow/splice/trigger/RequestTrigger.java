package zero.assemble.flow.splice.trigger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.core.context.GlobalContext;

public class RequestTrigger extends Trigger {

	private static final long serialVersionUID = -2360077916001881167L;

	/* The URI selector for the front end FlowService. */
	protected String uri = null;

	/**
	 * The constructor of RequestTrigger with HTTP method.
	 * 
	 * @param httpMethod
	 *            The HTTP method (not used)
	 * @param uri
	 *            The URI selector
	 */
	public RequestTrigger(String httpMethod, String uri) {
		this.uri = uri == null ? "" : uri;
	}

	/**
	 * The constructor of RequestTrigger with URI only.
	 * 
	 * @param uri
	 *            The URI selector
	 */
	public RequestTrigger(String uri) {
		this(null, uri);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.core.Trigger#match(zero.assemble.flow.core.FlowContext)
	 */
	@Override
	public boolean match(FlowContext ctx) {
		String selector = (String) GlobalContext.zget("/request/flow/selector", "");
		return selector != null && uri != null && selector.equals(uri) || selector == null && uri == null;
	}
}
