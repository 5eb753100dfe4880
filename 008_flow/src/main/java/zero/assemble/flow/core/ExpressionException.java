/*
 * A FlowException that also carries the expression that failed to compile or evaluate, so a
 * handler can report which expression it was; the cause, when given, is the underlying failure.
 */
package zero.assemble.flow.core;

/**
 * An expression that does not compile or fails when evaluated.
 */
public class ExpressionException extends FlowException {
	private static final long serialVersionUID = 4411385025913563113L;

	private final Expression expression;

	public ExpressionException(Expression expression, String message) {
		super(message);
		this.expression = expression;
	}

	public ExpressionException(Expression expression, String message, Throwable cause) {
		super(message, cause);
		this.expression = expression;
	}

	public ExpressionException(Expression expression, Throwable cause) {
		super(cause);
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}
}
