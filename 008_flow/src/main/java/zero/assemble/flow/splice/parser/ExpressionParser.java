package zero.assemble.flow.splice.parser;

import zero.assemble.flow.core.Expression;

/**
 * Makes the expressions of a flow from their text.
 */
public interface ExpressionParser {
	/**
	 * @return the expression of an attribute value, read as a string template; null for null
	 */
	Expression createAttributeExpression(String value);

	/**
	 * @return the expression of a value, read as code
	 */
	Expression createExpression(String expression);

	/**
	 * @return the expression whose value a copy stores in the variable to
	 */
	Expression createAssignExpression(String from, String to);
}
