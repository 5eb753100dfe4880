package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Collection;

/**
 * An expression of a flow, evaluated against the variables of an instance.
 */
public interface Expression extends Serializable {
	<T> T eval(VariableResolver variableResolver);

	String getExpression();

	/**
	 * @return the names of the variables the expression reads, as a List
	 */
	Collection<String> getDataDependencies();
}
