/*
 * Holds string constants shared by the flow code: event-data keys, global-context paths under
 * /app, /tmp, /config and /request, and request paths for the short-run service.
 */
package zero.assemble.flow.handler;

public final class FlowURIs {
	
	/**
	 * These two keys match the names FlowStateChangeHandler puts into cleanup timer event data.
	 */
	public static final String FLOWID = "flowID";
	public static final String FLOWURI = "flowURI";
	public static final String SELECTOR = "selector_uri";
	
	public static final String FLOW = "/app/flow";
	
	public static final String FLOW_TEMPLATES_URI = "/tmp/templates";
	
	/**
	 * FlowStateChangeHandler reads this path with "#" and the state name appended, giving one
	 * timeout per state.
	 */
	public static final String FLOW_TIMEOUT_VALUE = "/config/assemble/flow/cleanup-timeout";

	public static final String PARSER_KEY = "/config/assemble/flow/parser";

	public static final String EXPRESSION_PARSER_KEY = "/config/assemble/flow/expression/parser";
	
	public static final String FLOW_CONTEXT_MANAGER = "/config/assemble/flow/flowContextManager";

	public static final String REQUEST_FLOW_SELECTOR_URI = "/request/flow/selector";

	public static final String REQUEST_FLOW_PATH = "/request/flow/path";
	public static final String REQUEST_FLOW_URI = "/request/flow/uri";
	public static final String REQUEST_FLOW_ID = "/request/flow/id";
	
	public static final String ACTIVITY_METADATAMAP_URI = "/tmp/activity/metadataMap";

	public static final String ACTIVITY_METADATA_URI = "/config/activity/metadata";
	
	//shortrun service uri
	public static final String SHORTRUN_FLOW_INSTANCE_URI = "/request/flow/instance";
	public static final String SHORTRUN_FLOW_TEMPLATE_URI = "/request/flow/template";
	public static final String SHORTRUN_FLOW_VALIDATE_SWITCH = "/request/flow/validation";

}
