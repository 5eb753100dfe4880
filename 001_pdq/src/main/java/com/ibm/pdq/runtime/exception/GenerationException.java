package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Error of the code generator, about a node of the parsed interface or one of its methods.
 */
public class GenerationException extends DataRuntimeException {

	private static final long serialVersionUID = 1L;

	protected GenerationException(String message, Throwable cause, int exceptionLocation, String productVersion,
			ASTNode node, MethodInfo methodInfo) {
		super(message, cause, exceptionLocation, productVersion);
	}
}
