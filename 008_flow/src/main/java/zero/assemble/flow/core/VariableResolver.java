package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Map;

/**
 * The variables of a flow instance.
 */
public interface VariableResolver extends Serializable {
	<T> T getVariable(String name);

	boolean hasVariable(String name);

	void setVariable(String name, Object value);

	void unsetVariable(String name);

	/**
	 * @return the live map of the variables
	 */
	Map<String, Object> getVariables();

	/**
	 * Drops what can not be serialized.
	 */
	void prepareSerialization();
}
