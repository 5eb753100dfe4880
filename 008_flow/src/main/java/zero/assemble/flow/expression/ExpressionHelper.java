package zero.assemble.flow.expression;

import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.VariableResolver;

/**
 * Evaluates attribute values, which are expressions or plain values.
 */
public class ExpressionHelper {

	/**
	 * @return the value of an expression; any other value as it is
	 */
	public static Object eval(VariableResolver resolver, Object value) {
		return value instanceof Expression ? ((Expression) value).eval(resolver) : value;
	}

	/**
	 * @return the Groovy truth of the expression's value (null is false)
	 */
	public static boolean evalBoolean(VariableResolver resolver, Expression expression) {
		return DefaultTypeTransformation.castToBoolean(expression.eval(resolver));
	}
}
