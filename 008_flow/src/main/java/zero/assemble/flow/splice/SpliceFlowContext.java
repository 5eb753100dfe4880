/*
 * Flow instance context that keeps all per-instance state in GlobalContext under one prefix: id,
 * uri, template, flow state, activity states, working queue, resolver, variable metadata, link
 * states, activity contexts, logs, errors and privileges. The four-argument constructor creates a
 * new instance and seeds those entries. The two-argument one reattaches by reading id, uri and
 * template back, so the same prefix must have been seeded before. Lifecycle overrides append a log
 * entry and publish the flow uri, path and id under /request/flow. Flow state changes fire a
 * flowStateChange event, and the flow definition always comes from the template.
 */
package zero.assemble.flow.splice;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.WorkItem;
import zero.assemble.flow.core.impl.FlowContextImpl;
import zero.assemble.flow.core.impl.VariableResolverImpl;
import zero.assemble.flow.manager.FlowTemplate;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;

public class SpliceFlowContext extends FlowContextImpl {

	/**
	 * Key under which notifyFlowStateChange passes this context itself in the event data.
	 */
	public static final String FLOW_CONTEXT = "flowContext"; //$NON-NLS-1$

	/**
	 * Segment names appended to the prefix to form each stored path.
	 */
	public static final String FLOW_STATE = "flow-state"; //$NON-NLS-1$
	public static final String STATES = "states"; //$NON-NLS-1$
	public static final String WORKING_QUEUE = "workingQueue"; //$NON-NLS-1$
	public static final String TEMPLATE = "template"; //$NON-NLS-1$
	public static final String VARIABLE_RESOLVER = "variables"; //$NON-NLS-1$
	public static final String VARIABLE_METADATA = "variable-metadata"; //$NON-NLS-1$
	public static final String LINKS = "links"; //$NON-NLS-1$
	public static final String ACTIVITY_CONTEXTS = "activityContexts"; //$NON-NLS-1$

	public static final String FLOW_ID = "flowID"; //$NON-NLS-1$
	public static final String FLOW_URI = "flowURI"; //$NON-NLS-1$

	/**
	 * Logs and errors are lists of small maps that use the keys below.
	 */
	public static final String FLOW_LOGS = "logs";
	public static final String FLOW_ERRORS = "errors";
	
	public static final String LOG_DATE_KEY = "date";
	public static final String LOG_FLOW_STATE_KEY = "flowState";
	public static final String ERROR_ACTIVITY_KEY = "activity";
	public static final String ERROR_DATE_KEY = "date";
	public static final String ERROR_MSG_KEY = "message";

	public static final String PRIVILEGE_KEY = "privileges";

	protected final static String CLASS_NAME = SpliceFlowContext.class
			.getCanonicalName();
	protected static final Logger logger = Logger.getLogger(CLASS_NAME,
			SpliceFlowContext.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	/**
	 * Root path of this instance in GlobalContext; getGCPath returns it.
	 */
	protected String prefix;

	protected String workingQueueUri;
	protected String statesUri;
	protected String variableResolverUri;
	protected String variableMetadataUri;
	protected String linksUri;
	protected String activityContextsUri;
	protected String flowStateUri;

	// Log
	protected String flowErrorsUri;
	protected String flowLogsUri;
	
	// Privilege
	protected String flowPrivilegesUri;

	protected FlowTemplate flowTemplate = null;

	@Override
	public String getGCPath() {
		return prefix;
	}

	public SpliceFlowContext(String prefix, String flowUri, String flowID,
			FlowTemplate template) {
		// prefix and template must be set before the two prepare calls, which read them.
		super(flowUri, flowID);
		this.prefix = prefix;
		this.flowTemplate = template;
		prepareUris();
		prepareUriValues();
	}

	public SpliceFlowContext(String prefix, String flowID) {
		// Reattaches without seeding, so the existing queue, states and variables are kept.
		this.prefix = prefix;
		this.flowID = (String) GlobalContext.zget(prefix + "/" + FLOW_ID); //$NON-NLS-1$
		this.flowUri = (String) GlobalContext.zget(prefix + "/" + FLOW_URI); //$NON-NLS-1$
		this.flowTemplate = (FlowTemplate) GlobalContext.zget(prefix + "/" //$NON-NLS-1$
				+ TEMPLATE);
		prepareUris();
	}

	/**
	 * For prefix "/p", activity states live under "/p/states" and the queue at "/p/workingQueue".
	 */
	protected void prepareUris() {

		workingQueueUri = prefix + "/" + WORKING_QUEUE; //$NON-NLS-1$
		statesUri = prefix + "/" + STATES; //$NON-NLS-1$
		variableResolverUri = prefix + "/" + VARIABLE_RESOLVER; //$NON-NLS-1$
		variableMetadataUri = prefix + "/" + VARIABLE_METADATA; //$NON-NLS-1$
		linksUri = prefix + "/" + LINKS; //$NON-NLS-1$
		activityContextsUri = prefix + "/" + ACTIVITY_CONTEXTS; //$NON-NLS-1$
		flowStateUri = prefix + "/" + FLOW_STATE; //$NON-NLS-1$
		flowErrorsUri = prefix + "/" + FLOW_ERRORS; //$NON-NLS-1$
		flowLogsUri = prefix + "/" + FLOW_LOGS; //$NON-NLS-1$		
		flowPrivilegesUri = prefix + "/" + PRIVILEGE_KEY; //$NON-NLS-1$
		
	}

	/**
	 * The flow state starts as CREATED. Links, states and metadata are not seeded, and their
	 * getters fall back to defaults; the errors list is created lazily by appendError.
	 */
	protected void prepareUriValues() {

		GlobalContext.zput(prefix + "/" + FLOW_ID, flowID); //$NON-NLS-1$
		GlobalContext.zput(prefix + "/" + FLOW_URI, flowUri); //$NON-NLS-1$
		GlobalContext.zput(prefix + "/" + TEMPLATE, flowTemplate); //$NON-NLS-1$

		GlobalContext.zput(prefix + "/" + FLOW_STATE, FlowState.CREATED); //$NON-NLS-1$

		GlobalContext.zput(workingQueueUri, new ArrayList<WorkingQueueItem>());
		GlobalContext.zput(variableResolverUri, new VariableResolverImpl(this));

		GlobalContext.zput(activityContextsUri, new HashMap<String, Object>());
		
		GlobalContext.zput(flowLogsUri, new ArrayList<String>());
		GlobalContext.zput(flowPrivilegesUri, new HashMap<String,String>());
	}

	@Override
	public String getAbsoluteUri() {
		String hostURI = URIUtils.getAbsoluteUri("/"); //$NON-NLS-1$
		// The trailing slash is trimmed so joining with flowUri, which starts with "/", gives no
		// double slash. For example, a host ending in "/" plus "/flows/order" and id "42" ends in
		// "/flows/order/42".
		if (hostURI.endsWith("/")) { //$NON-NLS-1$
			hostURI = hostURI.substring(0, hostURI.length() - 1);
		}
		return hostURI + flowUri + "/" + flowID; //$NON-NLS-1$
	}

	@Override
	public FlowState getFlowState() {
		// A missing entry reads as CREATED.
		return (FlowState) GlobalContext.zget(flowStateUri, FlowState.CREATED);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The log entry is written after super runs, so it records the state super leaves.
		appendLog();
		
		GlobalContext.zput("/request/flow/uri", getAbsoluteUri());
		GlobalContext.zput("/request/flow/path", getFlowUri());
		GlobalContext.zput("/request/flow/id", getFlowID());
	}
	
	@Override
	public void activate() {
		super.activate();
		appendLog();
		
		GlobalContext.zput("/request/flow/uri", getAbsoluteUri());
		GlobalContext.zput("/request/flow/path", getFlowUri());
		GlobalContext.zput("/request/flow/id", getFlowID());
	}

	@Override
	public void complete() {
		// Order: base completion first, then the flow's complete hook, which may redirect, then
		// the log entry.
		super.complete();
		getFlow().complete(this);
		appendLog();
	}
	
	@Override
	public void passivate() {
		super.passivate();
		getFlow().passivate(this);
		appendLog();
	}
	
	@Override
	public void setFlowState(FlowState state) {
		GlobalContext.zput(flowStateUri, state);
	}

	protected String getActivityStatePath(String activityName) {
		// Activity "fetch" under prefix "/p" has its state stored at "/p/states/fetch".
		return statesUri + "/" + activityName; //$NON-NLS-1$
	}

	@Override
	protected void changeActivityState(Activity activity, ActivityState state) {
		GlobalContext.zput(getActivityStatePath(activity.getName()), state);
	}

	@Override
	public ActivityState getState(Activity activity) {
		return getState(activity.getName());
	}

	@Override
	public ActivityState getState(String activityName) {
		// An activity with no stored state reads as UNINITIALIZED.
		return (ActivityState) GlobalContext.zget(
				getActivityStatePath(activityName), ActivityState.UNINITIALIZED);
	}

	@Override
	public VariableResolver getVariableResolver() {
		return (VariableResolver) GlobalContext
				.zget(variableResolverUri);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<WorkingQueueItem> getWorkingQueue() {
		List<WorkingQueueItem> queue = (List<WorkingQueueItem>) GlobalContext
				.zget(workingQueueUri);
		return queue;
	}

	public Flow getFlow() {
		return this.flowTemplate.getFlow();
	}

	@SuppressWarnings("unchecked")
	public <T> T getVariableMetadata(String variable, String name) {
		return (T) GlobalContext.zget(getVariableMetadataUri(variable, name));
	}

	@Override
	public void setVariableMetadata(String variable, String name, Object value) {
		// Null values are ignored, so passing null never clears an existing value.
		if (value != null)
			GlobalContext.zput(getVariableMetadataUri(variable, name), value);
	}

	public File getFlowFile() {
		return this.flowTemplate.getFile();
	}

	private String getVariableMetadataUri(String variable, String name) {
		// For example, metadata "type" of variable "order" under prefix "/p" lives at
		// "/p/variable-metadata/order/type".
		return variableMetadataUri + "/" + variable + "/" + name;
	}

	@SuppressWarnings("unchecked")
	private void appendLog() {
		// Each entry records the current flow state name and a timestamp.
		Map<String, Object> logData = new HashMap<String, Object>(3);
		FlowState flowState = getFlowState();
		logData.put(LOG_FLOW_STATE_KEY, flowState.toString());
		logData.put(LOG_DATE_KEY, new Date());
		
		GlobalContext.zpost(flowLogsUri, logData);
	}
	
	@SuppressWarnings("unchecked")
	private void appendError(Activity activity,Throwable errorData) {
		// The errors list is created on the first error only, so getFlowErrors may return null
		// before any error.
		if(!GlobalContext.zcontains(flowErrorsUri)){
			GlobalContext.zput(flowErrorsUri, new ArrayList<Map<String,Object>>());
		}
		Map<String, Object> errorInfo = new HashMap<String,Object>(3);
		errorInfo.put(ERROR_ACTIVITY_KEY, activity.getName());
		errorInfo.put(ERROR_DATE_KEY, new Date());
		errorInfo.put(ERROR_MSG_KEY, errorData.getMessage());
		GlobalContext.zpost(flowErrorsUri, errorInfo);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getFlowLogs() {
		return (List<Map<String,Object>>) GlobalContext.zget(flowLogsUri);
	}

	/**
	 * Any failure, such as a missing queue, no item or an unknown activity name, is caught and
	 * yields null.
	 */
	public Activity getCurrentActivity() {
		try {
			WorkingQueueItem currentItem = (WorkingQueueItem) GlobalContext
					.zget(workingQueueUri + "#" + 1);
			return getFlow().getActivity(currentItem.getActivityName());

		} catch (Exception ex) {
			return null;
		}
	}
	
	@Override
	public void checkActivityError(Activity activity, Throwable errorData) {
		// The error is recorded before the base class handles it, so it is kept even if that call
		// throws.
		appendError(activity, errorData);
		super.checkActivityError(activity, errorData);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getFlowErrors() {
		return (List<Map<String,Object>>) GlobalContext.zget(flowErrorsUri);
	}

	@Override
	public void addToWorkingQueue(Activity activity) {
		List<WorkingQueueItem> queue = getWorkingQueue();

		// The activity runs before its queue item is added, so an exception from executeActivity
		// leaves no item in the queue.
		executeActivity(activity);

		queue.add(new WorkingQueueItem(activity, null));
	}

	@Override
	public void registerTrigger(Activity activity, Trigger trigger) {
		// The trigger is registered before its queue item is added; the item carries the trigger,
		// unlike the null used by addToWorkingQueue.
		trigger.register(this);

		getWorkingQueue().add(new WorkingQueueItem(activity, trigger));
	}

	@Override
	protected void notifyFlowStateChange(FlowState state) {

		String flowURI = getFlowUri();
		String flowID = getFlowID();

		Map<String, Object> eventData = new HashMap<String, Object>(4);
		eventData.put(FLOW_URI, flowURI);
		eventData.put(FLOW_ID, flowID);
		eventData.put(FLOW_STATE, state.toString());
		eventData.put(FLOW_CONTEXT, this);

		// Dispatch failures are logged at SEVERE level and not rethrown, so a state change never
		// fails because of its event.
		try {
			EventEngine.fire(UPDATE_FLOW_STATE_EVENT, eventData,
					new OneDispatcher());
		} catch (FileNotFoundException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateFlowState", //$NON-NLS-1$
					"FILE_NOT_FOUND", new Object[] { flowURI, flowID, //$NON-NLS-1$
							e.getMessage() }, e);
		} catch (NoSuchMethodException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateFlowState", //$NON-NLS-1$
					"METHOD_NOT_FOUND", new Object[] { flowURI, flowID, //$NON-NLS-1$
							e.getMessage() }, e);
		}
	}

	@Override
	public Boolean getLinkState(String linkID) {
		// Returns null for a link whose state was never set.
		return (Boolean) GlobalContext
				.zget(linksUri + "/" + linkID, null); //$NON-NLS-1$
	}

	@Override
	public void setLinkState(String linkID, Boolean state) {
		GlobalContext.zput(linksUri + "/" + linkID, state); //$NON-NLS-1$
	}

	protected final static String UPDATE_FLOW_STATE_EVENT = "flowStateChange"; //$NON-NLS-1$

	@Override
	public void prepareSerialization() {
		getVariableResolver().prepareSerialization();
	}

	@Override
	protected WorkItem createWorkItem(WorkingQueueItem item) {
		String activityName = item.getActivityName();

		Activity activity = getFlow().getActivity(activityName);

		// A new context wrapper is built for each work item; nothing is cached here.
		ActivityContext activityContext = new SpliceActivityContext(this,
				activity);
		return new WorkItem(activity, item.getTrigger(), activityContext);
	}

	public String getActivityContextURI(String activityName) {
		// Each activity context is addressed by the activity name after "#" within the
		// activityContexts map.
		return this.activityContextsUri + "#" + activityName; //$NON-NLS-1$
	}

	public ActivityContext getActivityContext(String activityName) {
		// Returns null when no context is stored for the name; otherwise it returns a new wrapper
		// over the stored entry.
		if (GlobalContext.zcontains(getActivityContextURI(activityName))) {
			return new SpliceActivityContext(this,
					getFlow().getActivity(activityName));
		}

		return null;
	}

	@Override
	public void initilazeActivity(Activity activity) {
		super.initilazeActivity(activity);

		String uri = getActivityContextURI(activity.getName());

		// Re-initializing an activity drops its stored context, so getActivityContext returns null
		// until a new one is stored.
		if (GlobalContext.zcontains(uri)) {
			GlobalContext.zdelete(uri);
		}
	}

	public void appendPrivileges(String relativeUri, String assigneeName) {
		// Privileges map a relative uri to one assignee name, and a later call for the same uri
		// replaces it.
		GlobalContext.zput(flowPrivilegesUri + "#" + relativeUri, assigneeName);
	}
	
	public void removePrivileges(String relativeUri) {
		GlobalContext.zdelete(flowPrivilegesUri + "#" + relativeUri);
	}

	public String getPrivilegedAssignee(String relativeUri) {
		// Returns null when no assignee is stored for the uri.
		return (String)GlobalContext.zget(flowPrivilegesUri + "#" + relativeUri, null);
	}
}
