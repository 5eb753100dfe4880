package zero.assemble.flow.core;

/**
 * What one activity of one flow instance runs with.
 */
public interface ActivityContext {
	FlowContext getFlowContext();

	void registerTrigger(Trigger trigger);

	boolean execute() throws Exception;

	boolean resume(Trigger trigger) throws Exception;
}
