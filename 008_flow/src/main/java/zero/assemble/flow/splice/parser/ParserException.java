package zero.assemble.flow.splice.parser;

import zero.assemble.flow.core.FlowException;

/**
 * A flow that is not well formed or breaks a rule of the flow language.
 */
public class ParserException extends FlowException {
	private static final long serialVersionUID = -6386372516981419302L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
