/*
 * Saves each flow instance as one row of the table flow_instances, holding the ID, URI, state, a
 * serialized context blob and two timestamps, through the data manager for "assemble_flow_db". The
 * live values of a context sit in the global context under "/request/flow/instances/<id>". Saving
 * reads every value under the context's path into a map and serializes it. Loading deserializes
 * the blob, replaces "flow-state" with the row's state column, writes the values back under the
 * request path and wraps them in a SpliceFlowContext. The state column is also read and written on
 * its own by queries and transitions, without opening the blob.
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

    /**
     * The data source's vendor name with spaces removed, or "default" when the source reports
     * none.
     */
    private String vendor = null;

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
     * The prefix ends with a slash, so ID "42" maps to "/request/flow/instances/42".
     */
    public static String getFlowInstanceURI(String flowID) {
        return FLOW_INSTANCES_PATH + flowID;
    }

    protected Manager getDataManager() {
        return Manager.create(ASSEMBLE_FLOW_DB);
    }

    @Override
    public FlowContext createInstance(String flowURI, FlowTemplate template) {
        String flowID = FlowIdCreator.instance.getSequencialFlowId();
        SpliceFlowContext context = new SpliceFlowContext(
                getFlowInstanceURI(flowID), flowURI, flowID, template);
        // A row is inserted only when the flow's persist policy is not off. Otherwise the context
        // exists only in request scope, and the later row-based lookups do not find it.
        if (PersistPolicy.off != context.getFlow().getPersistPolicy()) {
            Map<String, Serializable> flowData = getFlowData(context);
            byte[] data = FlowContextUtils.serializeFlowData(flowData);
            // A single clock reading is used for both timestamps, so a new row's created and
            // last-modified times are equal.
            long currentTimeMillis = System.currentTimeMillis();
            getDataManager()
                    .update("INSERT INTO flow_instances(id, uri, state, context, createdtime, lastmodified) VALUES (?, ?, ?, ?, ?, ?)",
                            new Object[] { context.getFlowID(),
                                    context.getFlowUri(),
                                    context.getFlowState().toString(), data,
                                    new Timestamp(currentTimeMillis),
                                    new Timestamp(currentTimeMillis) });
        }

        return context;
    }

    @Override
    public void deleteInstance(String flowID) throws FileNotFoundException {
        // The update returns the number of rows deleted, and zero means no row had that ID.
        int n = getDataManager().update("DELETE FROM flow_instances WHERE id=?",
                new Object[] { flowID });
        if (n == 0) {
            throw new FileNotFoundException(
                    "Could not find flow instance by id \"" + flowID + "\"!");
        }
    }

    @Override
    public void deleteInstances(List<String> flowIDs) {
        if (flowIDs != null && !flowIDs.isEmpty()) {
            // Binds one placeholder per ID in list order, so three IDs give "IN (?, ?, ?)". A null
            // or empty list does nothing.
            String sql = "DELETE FROM flow_instances WHERE id IN (";
            StringBuilder buf = new StringBuilder();
            boolean first = true;
            for (String flowID : flowIDs) {
                if (first) {
                    first = false;
                } else {
                    buf.append(", ");
                }
                buf.append("?");
            }
            buf.append(')');
            sql += buf.toString();
            // The IDs are bound to the placeholders in list order.
            getDataManager().update(sql, flowIDs.toArray());
        }
    }

    @Override
    public void deleteAllInstances() {
        getDataManager().update("DELETE FROM flow_instances", new Object[] {});
    }

    @Override
    public List<String> findInstancesByState(FlowState... states) {
        String sql = "SELECT id FROM flow_instances";
        // The states are joined with OR, so two states give "WHERE state='A' OR state='B'". Each
        // state is written from its toString value, so the array must not contain null. With no
        // states the query returns every ID.
        if (states.length > 0) {
            StringBuilder buf = new StringBuilder(" WHERE ");
            for (int i = 0; i < states.length; i++) {
                if (i > 0) {
                    buf.append(" OR ");
                }
                buf.append("state='" + states[i].toString() + "'");
            }
            sql += buf.toString();
        }

        String[] ids = getDataManager().queryArray(sql, String.class,
                new Object[] {});
        // Arrays.asList gives a fixed-size list backed by the query result.
        return Arrays.asList(ids);
    }

    @Override
    public List<String> findAllInstances() {
        String[] ids = getDataManager().queryArray(
                "SELECT id FROM flow_instances", String.class, new Object[] {});
        return Arrays.asList(ids);
    }

    @Override
    public FlowState getFlowState(String flowID) {
        String state = getDataManager().queryFirst(
                "SELECT state FROM flow_instances WHERE id=?", String.class,
                new Object[] { flowID });
        // A missing row gives null here, not CREATED. A stored name that is not a FlowState
        // constant makes valueOf throw IllegalArgumentException.
        return state == null ? null : FlowState.valueOf(state);
    }

    @Override
    public FlowContext retrieveInstance(String flowURI, String flowID)
            throws FileNotFoundException {
        // The query filters on both ID and URI, so a known ID under a different flow URI also ends
        // in FileNotFoundException.
        FlowContext context = getDataManager()
                .queryFirst(
                        "SELECT state, context FROM flow_instances WHERE id=? AND uri=?",
                        new FlowContextRowHandler(), new Object[] { flowID,
                                flowURI });

        if (context == null) {
            throw new FileNotFoundException(
                    "Could not matched flow instance \"" + flowURI + "/"
                            + flowID + "\"!");
        }

        return context;
    }

    @Override
    public FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose) {
        // This lookup uses only the ID, and returns null instead of throwing when there is no row.
        FlowContext context = getDataManager()
                .queryFirst(
                        "SELECT state, context FROM flow_instances WHERE id=?",
                        new FlowContextRowHandler(), new Object[] { flowID });

        FlowInstanceInfo result = context == null ? null
                : new FlowInstanceInfo(context, verbose);

        return result;
    }

    protected static class FlowContextRowHandler implements
            RowHandler<FlowContext> {

        public FlowContextRowHandler() {
        }

        @Override
        public FlowContext handle(ResultSet resultSet, FlowContext context)
                throws SQLException {
            // The state column overrides any "flow-state" inside the blob, because
            // transitFlowState updates only the column.
            FlowState state = FlowState.valueOf(resultSet.getString("state"));
            Map<String, Serializable> flowData = FlowContextUtils
                    .deserializeFlowData(resultSet.getBlob("context"));
            flowData.put("flow-state", state);
            // The ID comes from the blob's "flowID" entry. Restoring writes the values into the
            // global context as a side effect of reading the row.
            String flowID = (String) flowData.get("flowID");
            return restoreFlowContext(flowID, flowData);
        }
    }

    @Override
    public FlowStateTransition transitFlowState(String flowURI,
            String flowID, String transition) {
        Manager manager = getDataManager();
        // The commit in finally runs even when transit throws FlowException. When there is no row,
        // state and newState both stay null and nothing is updated.
        manager.beginTransaction();
        FlowState state = null;
        FlowState newState = null;
        try {
            state = getFlowState(flowID);
            if (state != null) {
                newState = state.transit(transition);
                getDataManager().update(
                        "UPDATE flow_instances SET state=? WHERE id=?",
                        new Object[] { newState.toString(), flowID });
            }
        } catch (FlowException ex) {
            // Do nothing.
        } finally {
            manager.commitTransaction();
        }
        return new FlowStateTransition(state, newState);
    }

    @Override
    public void updateInstance(FlowContext context) {
        // Rewrites the state column, the blob and lastmodified from the current request-scope
        // values. This only touches an existing row, so a context whose row was never inserted is
        // not stored.
        Map<String, Serializable> flowData = getFlowData((SpliceFlowContext) context);
        byte[] data = FlowContextUtils.serializeFlowData(flowData);
        getDataManager().update(
                "UPDATE flow_instances SET state=?, context=?, lastmodified=? WHERE id=?",
                new Object[] { context.getFlowState().toString(), data,
                        new Timestamp(System.currentTimeMillis()),
                        context.getFlowID() });
    }

    public static Map<String, Serializable> getFlowData(
            SpliceFlowContext context) {
        return getFlowData(context.getGCPath());
    }

    /**
     * Each listed path becomes a map key relative to the prefix. A value that is not Serializable
     * makes the cast throw ClassCastException.
     */
    private static Map<String, Serializable> getFlowData(String prefix) {
        List<String> pathList = GlobalContext.zlistAll(prefix, false);
        Map<String, Serializable> data = new HashMap<String, Serializable>();
        for (String path : pathList) {
            Serializable value = (Serializable) GlobalContext.zget(prefix + "/"
                    + path, null);
            data.put(path, value);
        }
        return data;
    }

    /**
     * Writes each entry under the request path for flowID and then wraps that path. Entries
     * already there but absent from the map are left in place.
     */
    public static SpliceFlowContext restoreFlowContext(String flowID,
            Map<String, Serializable> data) {
        String prefix = getFlowInstanceURI(flowID);
        setFlowData(prefix, data);
        return new SpliceFlowContext(prefix, flowID);
    }

    private static void setFlowData(
            String prefix, Map<String, Serializable> data) {
        for (String path : data.keySet()) {
            GlobalContext.zput(prefix + "/" + path, data.get(path));
        }
    }
}
