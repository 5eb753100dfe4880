package zero.assemble.flow.splice.parser;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.expression.GroovyExpression;

/**
 * Groovy expressions: attribute values are GStrings ("Hello ${name}"), other values Groovy code.
 */
public class GroovyExpressionParser implements ExpressionParser {

	public Expression createAttributeExpression(String value) {
		return value == null ? null : new GroovyExpression(value, true);
	}

	public Expression createExpression(String expression) {
		return new GroovyExpression(expression, false);
	}

	public Expression createAssignExpression(String from, String to) {
		return createExpression(from);
	}
}
