/*
 * Stores flow instances as rows of a flow_instances table in the data source named
 * assemble_flow_db, one row per flow ID, holding uri, state, a serialized context blob and two
 * timestamps. A flow's live data sits in the global context under
 * /request/flow/instances/<flowID>. getFlowData copies that subtree into a map, which is
 * serialized into the context column. On read, FlowContextRowHandler deserializes the blob and
 * writes it back under the same prefix through restoreFlowContext, then wraps that prefix in a
 * SpliceFlowContext. Only createInstance checks the persist policy; updates, deletes and queries
 * run whatever the policy. Every operation obtains its Manager by calling getDataManager again.
 */
package zero.assemble.flow.manager.impl;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowInstanceInfo;
import zero.assemble.flow.manager.FlowStateTransition;
import zero.assemble.flow.manager.FlowTemplate;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.core.context.GlobalContext;
import zero.data.Manager;

public class JDBCFlowContextManager implements FlowContextManager {
    private static final String FLOW_INSTANCES_PATH = "/request/flow/instances/";
    private static final String ASSEMBLE_FLOW_DB = "assemble_flow_db";
    private String vendor = null;
    
    /**
     * The vendor name has its spaces removed; when the data source reports none, "default" is
     * used.
     */
    public JDBCFlowContextManager() {
        Manager data = Manager.create(ASSEMBLE_FLOW_DB);
        vendor = data.getVendor();
        if (vendor != null) {
            vendor = vendor.replace(" ", "");
        } else {
            vendor = "default";
        }
    }
    
    /**
     * Example: flowID "12" gives "/request/flow/instances/12", the prefix used both when a context
     * is created and when it is restored.
     */
    public static String getFlowInstanceURI(String flowID) {
        return FLOW_INSTANCES_PATH + flowID;
    }
    
    /**
     * Creates a Manager for the same data source name on each call; subclasses may override it to
     * supply another.
     */
    protected Manager getDataManager() {
        return Manager.create(ASSEMBLE_FLOW_DB);
    }

    @Override
    public FlowContext createInstance(String flowURI, FlowTemplate template) {
        String flowID = FlowIdCreator.instance.getSequencialFlowId();
        SpliceFlowContext context = new SpliceFlowContext(getFlowInstanceURI(flowID), flowURI, flowID, template);
        if (PersistPolicy.off != context.getFlow().getPersistPolicy()) { // when persist policy "on", "failed", save the flow instance to flow_instances table.
            Map<String, Serializable> flowData = getFlowData(context);
            byte[] data = FlowContextUtils.serializeFlowData(flowData);
            // One timestamp is taken so createdtime and lastmodified start equal.
            long currentTimeMillis = System.currentTimeMillis();
            
            getDataManager().update("INSERT INTO flow_instances(id, uri, state, context, createdtime, lastmodified) VALUES (?, ?, ?, ?, ?, ?)", 
                    new Object[] {
                        context.getFlowID(),
                        context.getFlowUri(),
                        context.getFlowState().toString(),
                        data,
                        new Timestamp(currentTimeMillis),
                        new Timestamp(currentTimeMillis)
                    });
        }
        return context;
    }

    @Override
    public void deleteInstance(String flowID) throws FileNotFoundException {
        // The update count is the number of rows removed; zero means no row had this id.
        // FlowStateChangeHandler catches and ignores the resulting exception.
        int n = getDataManager().update("DELETE FROM flow_instances WHERE id=?", new Object[] {flowID});
        if (n == 0) {
            throw new FileNotFoundException("Could not find flow instance by id \"" + flowID + "\"!");
        }
    }

    @Override
    public void deleteInstances(List<String> flowIDs) {
        // A null or empty list is ignored. Example: three ids produce "IN (?, ?, ?)" with the ids
        // bound in list order.
        if (flowIDs != null && !flowIDs.isEmpty()) {
            String sql = "DELETE FROM flow_instances WHERE id IN (";
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (String flowID : flowIDs) {
                if (first) {
                    first = false;
                } else {
                    buf.append(", ");
                }
                // one bound parameter per id
                buf.append('?');
            }
            buf.append(')');
            sql = sql + buf.toString();
            getDataManager().update(sql, flowIDs.toArray());
        }
    }

    @Override
    public void deleteAllInstances() {
        // Removes every row regardless of state or uri.
        getDataManager().update("DELETE FROM flow_instances", new Object[0]);
    }

    @Override
    public List<String> findInstancesByState(FlowState... states) {
        String sql = "SELECT id FROM flow_instances";
        // Example: COMPLETED and FAILED give " WHERE state='COMPLETED' OR state='FAILED'"; with no
        // states the query returns all ids.
        if (states.length > 0) {
            StringBuilder buf = new StringBuilder(" WHERE ");
            for (int i = 0; i < states.length; i++) {
                if (i > 0) {
                    buf.append(" OR ");
                }
                buf.append("state='" + states[i].toString() + "'");
            }
            sql = sql + buf.toString();
        }
        String[] ids = getDataManager().queryArray(sql, String.class, new Object[0]);
        // Arrays.asList returns a fixed-size view, so callers cannot add or remove ids.
        return Arrays.asList(ids);
    }

    @Override
    public List<String> findAllInstances() {
        String[] ids = getDataManager().queryArray("SELECT id FROM flow_instances", String.class, new Object[0]);
        return Arrays.asList(ids);
    }

    @Override
    public FlowState getFlowState(String flowID) {
        String state = getDataManager().queryFirst("SELECT state FROM flow_instances WHERE id=?", 
                String.class,
                new Object[] {flowID});
        // Null means no row; a stored string that is not an enum name makes valueOf throw.
        return (state == null) ? null : FlowState.valueOf(state);
    }

    @Override
    public FlowContext retrieveInstance(final String flowURI, final String flowID) throws FileNotFoundException {
        // Both id and uri must match, so an id stored under another uri is reported as not found.
        FlowContext context = getDataManager().queryFirst("SELECT state, context FROM flow_instances WHERE id=? AND uri=?",
                new FlowContextRowHandler(),
                new Object[] {flowID, flowURI});
        if (context == null) {
            throw new FileNotFoundException("Could not matched flow instance \"" + flowURI + "/" + flowID + "\"!");
        }
        return context;
    }

    @Override
    public FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose) {
        // Matches on id alone and returns null instead of throwing when nothing is found.
        FlowContext context = getDataManager().queryFirst("SELECT state, context FROM flow_instances WHERE id=?", 
                new FlowContextRowHandler(),
                new Object[] {flowID});
        FlowInstanceInfo result = (context == null) ? null : new FlowInstanceInfo(context, verbose);
        return result;
    }

    @Override
    public FlowStateTransition transitFlowState(String flowURI, String flowID, String transition) {
        Manager manager = getDataManager();
        manager.beginTransaction();
        FlowState state = null, newState = null;
        try {
            // If no row exists, or transit throws FlowException, newState stays null and the state
            // column is left unchanged.
            state = getFlowState(flowID);
            if (state != null) {
                newState = state.transit(transition);
                getDataManager().update("UPDATE flow_instances SET state=? WHERE id=?", new Object[] {newState.toString(), flowID});
            }
        } catch (FlowException ex) {
            // ignore
        } finally {
            // Commit runs in finally, so it also runs when another exception propagates.
            manager.commitTransaction();
        }
        // Example results: a missing row gives (null, null); a rejected transition gives (current
        // state, null).
        return new FlowStateTransition(state, newState);
    }

    @Override
    public void updateInstance(FlowContext context) {
        // The context must be a SpliceFlowContext, or the cast throws ClassCastException.
        Map<String, Serializable> flowData = getFlowData((SpliceFlowContext) context);
        byte[] data = FlowContextUtils.serializeFlowData(flowData);
        
        // Only state, blob and lastmodified change; the row count is ignored, so a flow that was
        // never inserted is silently skipped.
        getDataManager().update("UPDATE flow_instances SET state=?, context=?, lastmodified=? WHERE id=?", 
                new Object[] {context.getFlowState().toString(), data, new Timestamp(System.currentTimeMillis()), context.getFlowID()});
    }
    
    protected static class FlowContextRowHandler implements RowHandler<FlowContext> {
        @Override
        public FlowContext handle(ResultSet resultSet, FlowContext context) throws SQLException {
            // The state column, which transitFlowState updates without touching the blob,
            // overrides any "flow-state" entry stored in the blob.
            FlowState state = FlowState.valueOf(resultSet.getString("state"));
            Map<String, Serializable> flowData = FlowContextUtils.deserializeFlowData(resultSet.getBlob("context"));
            flowData.put("flow-state", state);
            // The flow ID comes from the deserialized data, not from the id column.
            String flowID = (String) flowData.get("flowID");
            return restoreFlowContext(flowID, flowData);
        }
    }

    // ================== internal method =====================
    /**
     * Get the serializable flow data from flow context based on current flow
     * context global context path.
     * 
     * @return
     */
    public static Map<String, Serializable> getFlowData(SpliceFlowContext context) {
        return getFlowData(context.getGCPath());
    }

    /**
     * Get the flow data from global context.
     * 
     * @param prefix
     * @return
     */
    private static Map<String, Serializable> getFlowData(String prefix) {
        // Keys are paths relative to the prefix; a stored value that is not Serializable makes the
        // cast throw ClassCastException.
        List<String> pathList = GlobalContext.zlistAll(prefix, false);
        Map<String, Serializable> data = new HashMap<String, Serializable>();
        for (String path : pathList) {
            Serializable value = (Serializable) GlobalContext.zget(prefix + "/" + path, null);
            data.put(path, value);
        }
        return data;
    }

    /**
     * Restore flow context based on flow data.
     * 
     * @param flowID
     * @param data
     * @return
     */
    public static SpliceFlowContext restoreFlowContext(String flowID, Map<String, Serializable> data) {
        // Reverses getFlowData: key "flow-state" with flowID "12" is written to
        // "/request/flow/instances/12/flow-state" before the context is built over that prefix.
        String prefix = getFlowInstanceURI(flowID);
        setFlowData(prefix, data);
        return new SpliceFlowContext(prefix, flowID);
    }

    /**
     * Set the flow data to global context.
     * 
     * @param data
     */
    private static void setFlowData(String prefix, Map<String, Serializable> data) {
        for (Map.Entry<String, Serializable> entry : data.entrySet()) {
            GlobalContext.zput(prefix + "/" + entry.getKey(), entry.getValue());
        }
    }


}
