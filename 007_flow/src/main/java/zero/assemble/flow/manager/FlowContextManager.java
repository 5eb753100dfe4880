/*
 * Declares the store of flow instances, as FlowManager uses it. createInstance gives a new
 * context, which FlowManager then initializes and runs. retrieveInstance finds a stored one, which
 * FlowManager resumes only when it is SUSPENDED. deleteInstance removes one. The shared instance
 * field is built once, when the interface is first initialized, by the factory that
 * FlowFactory.getInstance returns.
 */
package zero.assemble.flow.manager;

import java.io.FileNotFoundException;
import java.util.List;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;

/**
 * Creates, stores and finds the flow instances.
 */
public interface FlowContextManager {
	/** the store named by /config/assemble/flow/flowContextManager, or the global context one */
	FlowContextManager instance = FlowFactory.getInstance().createFlowContextManager();

	FlowContext createInstance(String flowURI, FlowTemplate template);

	/**
	 * FlowManager.cleanUpFlowInstance passes this FileNotFoundException on to its own caller.
	 */
	void deleteInstance(String flowID) throws FileNotFoundException;

	void deleteInstances(List<String> flowIDs);

	void deleteAllInstances();

	List<String> findInstancesByState(FlowState... states);

	List<String> findAllInstances();

	FlowState getFlowState(String flowID);

	FlowContext retrieveInstance(String flowURI, String flowID) throws FileNotFoundException;

	FlowInstanceInfo retrieveInstanceInfo(String flowID, boolean verbose);

	FlowStateTransition transitFlowState(String flowURI, String flowID, String transition);

	void updateInstance(FlowContext context);
}
