/*
 * Keeps flow instances as trees of values in the global context. The saved copy of an instance
 * lives under "/app/flow/instances/<id>" and the working copy lives under
 * "/request/flow/instances/<id>". createInstance places a new context only in the request tree,
 * and it reaches the app tree only when updateInstance copies it there. Retrieval copies the app
 * tree back into the request tree and wraps the copy in a SpliceFlowContext. The state is a
 * "flow-state" entry beside the other values and is read, set and transited directly in the app
 * tree. An instance counts as existing when it has a "flowID" entry.
 */
package zero.assemble.flow.manager.impl;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.manager.FlowStateTransition;
import zero.assemble.flow.manager.FlowTemplate;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.core.context.GlobalContext;

/**
 * Provides default implementation of the interface FlowContextManager,
 * backed by the global context.
 */
public class DefaultFlowContextManager implements FlowContextManager {

    private static final String CLASS_NAME = DefaultFlowContextManager.class
            .getCanonicalName();

    protected static final Logger logger = Logger.getLogger(CLASS_NAME,
            FlowManager.class.getPackage().getName() + ".messages");

    private static final String FLOW_INSTANCES_URI = "/app/flow/instances";

    /** The URI of all running (transient) flow instances */
    private static final String TRANSIENT_FLOW_INSTANCES_URI = "/request/flow/instances";

    /** The URI for the running flow instance */
    private String getRunningInstanceURI(String flowID) {
        return TRANSIENT_FLOW_INSTANCES_URI + "/" + flowID;
    }

    /** The URI for the flow instance */
    private String getInstanceURI(String flowID) {
        return FLOW_INSTANCES_URI + "/" + flowID;
    }

    private String getFlowStateURI(String flowID) {
        return getInstanceURI(flowID) + "/" + "flow-state";
    }

    /**
     * An instance with no stored state, including an unknown ID, reads as FlowState.CREATED rather
     * than null.
     */
    public FlowState getFlowState(String flowID) {
        return (FlowState) GlobalContext.zget(getFlowStateURI(flowID), FlowState.CREATED);
    }

    /**
     * Sets the flow state of the flow instance by specified flow ID.
     *
     * @param flowID The ID of the flow instance.
     * @param state
     */
    protected boolean setFlowState(String flowID, FlowState state) {
        return GlobalContext.zput(
                getFlowStateURI(flowID), state);
    }

    public List<String> findAllInstances() {
        return GlobalContext.zlist(FLOW_INSTANCES_URI, false);
    }

    /**
     * The transient instance is created first, then it will be updated to
     * persistent storage by updateInstance.
     *
     * @see zero.assemble.flow.manager.FlowContextManager#createInstance(java.lang.String,
     *      zero.assemble.flow.manager.FlowTemplate)
     */
    public FlowContext createInstance(String flowURI, FlowTemplate template) {
        String flowID = FlowIdCreator.instance.getSequencialFlowId();
        String instanceURI = getRunningInstanceURI(flowID);
        return new SpliceFlowContext(instanceURI, flowURI, flowID, template);
    }

    /**
     * Walks every saved instance and reads its state one by one. A null entry in states matches
     * any instance. The break adds each ID at most once even when several states match. Passing no
     * states gives an empty list.
     */
    public List<String> findInstancesByState(FlowState... states) {
        List<String> result = new ArrayList<String>();
        List<String> idList = findAllInstances();
        for (String id : idList) {
            FlowState flowState = getFlowState(id);
            for (FlowState state : states) {
                if (state == flowState || state == null) {
                    result.add(id);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the "flowID" entry is checked, so an instance tree that lacks it is treated as absent
     * by retrieve and delete.
     */
    private boolean checkInstance(String flowID) {
        String instanceUri = getInstanceURI(flowID);
        return GlobalContext.zcontains(instanceUri + "/" + "flowID");
    }

    /**
     * Overwrites the request-scope copy with the saved values before wrapping it. Returns null
     * when the instance does not exist, which both public callers rely on.
     */
    private FlowContext retrieveInstance(String flowID) {
        FlowContext result = null;
        if (checkInstance(flowID)) {
            String prefix = getInstanceURI(flowID);
            String newPrefix = getRunningInstanceURI(flowID);

            copyContext(prefix, newPrefix);

            result = new SpliceFlowContext(newPrefix, flowID);
        }
        return result;
    }

    public FlowContext retrieveInstance(String flowURI, String flowID)
            throws FileNotFoundException {
        FlowContext result = retrieveInstance(flowID);

        // The ID alone is not enough: a saved instance whose flow URI differs is reported as not
        // found, just like a missing one.
        if (result != null && result.getFlowUri().equals(flowURI)) {
            return result;
        } else {
            logger.log(Level.WARNING, "FLOW_NOT_EXIST", new Object[] {
                    flowURI, flowID });
            throw new FileNotFoundException("Could not matched flow instance \""
                    + flowURI + "/" + flowID + "\"!");
        }
    }

    /**
     * Unlike deleteInstances, this checks for existence first and throws when there is no "flowID"
     * entry.
     */
    public void deleteInstance(String flowID) throws FileNotFoundException {
        if (checkInstance(flowID)) {
            GlobalContext.zdelete(getInstanceURI(flowID), true);
        } else {
            throw new FileNotFoundException(
                    "Could not matched flow instance by id \"" + flowID + "\"!");
        }
    }

    public void deleteInstances(List<String> flowIDs) {
        for (String flowID : flowIDs) {
            GlobalContext.zdelete(getInstanceURI(flowID), true);
        }
    }

    public FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose) {
        FlowInstanceInfo result = null;
        FlowContext context = retrieveInstance(flowID);
        if (context != null) {
            result = new FlowInstanceInfo(context, verbose);
        }
        return result;
    }

    /**
     * flowURI is not used here. If transit throws FlowException, nothing is stored, newState stays
     * null, and the returned transition carries the old state with a null new state.
     */
    public FlowStateTransition transitFlowState(String flowURI, String flowID,
            String transition) {
        FlowState state = getFlowState(flowID);
        FlowState newState = null;
        try {
            newState = state.transit(transition);
            setFlowState(flowID, newState);
        } catch (FlowException ex) {
            // Do nothing.
        }
        return new FlowStateTransition(state, newState);
    }

    public void updateInstance(FlowContext context) {
        SpliceFlowContext ctx = (SpliceFlowContext) context;
        // prepareSerialization runs before the copy so that the values read from the request path
        // are the ones being saved. The cast means only SpliceFlowContext instances are accepted.
        ctx.prepareSerialization();
        String prefix = ctx.getGCPath();
        String newPrefix = getInstanceURI(context.getFlowID());

        copyContext(prefix, newPrefix);
    }

    private void copyContext(String prefix, String newPrefix) {
        List<String> pathList = GlobalContext.zlistAll(prefix, false);
        // The flow state is copied last
        pathList.remove("flow-state");
        pathList.add("flow-state");
        for (String path : pathList) {
            Object value = GlobalContext.zget(prefix + "/" + path);
            GlobalContext.zput(newPrefix + "/" + path, value);
        }
    }

    public void deleteAllInstances() {
        GlobalContext.zdelete(FLOW_INSTANCES_URI, true);
    }
}
