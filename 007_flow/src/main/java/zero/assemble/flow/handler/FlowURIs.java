/*
 * Holds the context keys and plain names shared by the flow handlers and managers. The keys under
 * "/request" are set per request, those under "/config" hold settings and those under "/tmp" hold
 * cached data.
 */
package zero.assemble.flow.handler;

public final class FlowURIs {
	public static final String FLOWID = "flowID";
	public static final String FLOWURI = "flowURI";
	public static final String SELECTOR = "selector_uri";

	public static final String FLOW = "/app/flow";
	public static final String FLOW_TEMPLATES_URI = "/tmp/templates";

	/**
	 * The state-change handler appends "#" and the state name to this key to find the cleanup
	 * timeout for that state.
	 */
	public static final String FLOW_TIMEOUT_VALUE = "/config/assemble/flow/cleanup-timeout";

	public static final String PARSER_KEY = "/config/assemble/flow/parser";
	public static final String FLOW_CONTEXT_MANAGER = "/config/assemble/flow/flowContextManager";

	/**
	 * FlowInterpreter stores the selector segment of a resume URL under this key.
	 */
	public static final String REQUEST_FLOW_SELECTOR_URI = "/request/flow/selector";
	public static final String REQUEST_FLOW_PATH = "/request/flow/path";
	public static final String REQUEST_FLOW_URI = "/request/flow/uri";
	public static final String REQUEST_FLOW_ID = "/request/flow/id";

	public static final String ACTIVITY_METADATAMAP_URI = "/tmp/activity/metadataMap";
	public static final String ACTIVITY_METADATA_URI = "/config/activity/metadata";

	public static final String SHORTRUN_FLOW_INSTANCE_URI = "/request/flow/instance";
	public static final String SHORTRUN_FLOW_TEMPLATE_URI = "/request/flow/template";
	public static final String SHORTRUN_FLOW_VALIDATE_SWITCH = "/request/flow/validation";
}
