package zero.assemble.flow.core;

import java.io.Serializable;

/**
 * A step of a flow. One activity object serves every instance of its flow, so what an instance
 * needs to remember lives in its flow context, never in the activity.
 */
public interface Activity extends Serializable {
	String getName();

	String getType();

	void initialize(ActivityContext context);

	/**
	 * @return true when the activity is done, false when it waits on a trigger it registered
	 */
	boolean execute(ActivityContext context) throws Exception;

	/**
	 * @return true when the activity is done, false when it waits again
	 */
	boolean resume(ActivityContext context, Trigger trigger) throws Exception;
}
