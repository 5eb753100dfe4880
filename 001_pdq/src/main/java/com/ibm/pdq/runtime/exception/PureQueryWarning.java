package com.ibm.pdq.runtime.exception;

import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Warning carrying a location number, version and source position for tools. It is not a
 * Throwable, so it is reported rather than thrown.
 */
public class PureQueryWarning {
	// Atributes
	private String rawMessage_;
	private String message_;
	private int exceptionLocation_;
	private String productVersion_;
	private ASTNode node_;
	private MethodInfo methodInfo_;
	/**
	 * Marks a position that was not supplied; getMessage leaves out an unset line or column.
	 */
	private static final int intNotSet_ = -1;

	// Toolkit fields
	private int lineNumber_ = intNotSet_;
	private int length_ = intNotSet_;
	private int columnNumber_ = intNotSet_;
	private int startPosition_ = intNotSet_;
	protected String methodName_ = null;
	protected static final String messageDelimiter_ = ";  ";
	// Abbreviation for pureQuery
	private static final String productNameAbbreviation_ = "pdq";

	protected PureQueryWarning(String rawMessage, int exceptionLocation, String productVersion, ASTNode node,
			MethodInfo methodInfo) {

		// Set values
		rawMessage_ = rawMessage;
		exceptionLocation_ = exceptionLocation;
		productVersion_ = productVersion;
		node_ = node;
		methodInfo_ = methodInfo;
		// An AST node takes precedence over method info. With neither, the positions stay -1 and
		// there is no method name.
		if (node_ != null) {
			lineNumber_ = getNodeLineNumber(node_);
			columnNumber_ = getNodeColumnNumber(node_);
			startPosition_ = node_.getStartPosition();
			length_ = node_.getLength();
			// Method is not applicable here
			methodName_ = null;
		} else if (methodInfo_ != null) {
			lineNumber_ = methodInfo_.getLineNumber();
			columnNumber_ = methodInfo_.getColumn();
			startPosition_ = methodInfo_.getStartPosition();
			length_ = methodInfo_.getLength();
			methodName_ = methodInfo_.getMethodNameAndParameterTypesString();
		}

	}

	public String getMessage() {
		// Built on the first call and cached for later calls.
		if (null == message_) {
			StringBuilder returnMessage = new StringBuilder();
			returnMessage.append(formatMessage(exceptionLocation_, productVersion_, rawMessage_));

			if (intNotSet_ != lineNumber_) {
				returnMessage.append(messageDelimiter_ + "Line number: " + lineNumber_);
			}
			if (intNotSet_ != columnNumber_) {
				returnMessage.append(messageDelimiter_ + "Column number: " + columnNumber_);
			}
			if (null != methodName_ && 0 < methodName_.length()) {
				returnMessage.append(messageDelimiter_ + "Method name: " + methodName_);
			}

			message_ = returnMessage.toString();
		}

		return message_;
	}

	/**
	 * Gets the line number of either the Node or MethodInfo that was passed into the constructor. To be used
	 * by pureQuery tools only.
	 * 
	 * @return The line number of the problem, if it exists
	 */
	public int getLineNumber() {
		return lineNumber_;
	}

	/**
	 * Gets the column number of either the Node or MethodInfo that was passed into the constructor. To be used by pureQuery tools only.
	 * 
	 * @return The column number of the problem, if it exists
	 */
	public int getColumnNumber() {
		return columnNumber_;
	}

	/**
	 * Gets the startPosition of either the Node or MethodInfo that was passed into the constructor. To be used by pureQuery tools only.
	 * 
	 * @return The start position of the problem, if it exists
	 */
	public int getStartPosition() {
		return startPosition_;
	}

	/**
	 * Gets the length of either the Node or MethodInfo that was passed into the constructor. To be used by pureQuery tools only.
	 * 
	 * @return The length of the problem, if it exists
	 */
	public int getLength() {
		return length_;
	}

	/**
	 * Format the data exception message.
	 * 
	 * @param exceptionLocation
	 *            the location (error number) for this exception
	 * @param productVersion
	 *            the version of the product.
	 * @param rawMessage
	 *            the unformatted message, may be null.
	 * @return formatted exception message
	 */
	protected static String formatMessage(int exceptionLocation, String productVersion, String rawMessage) {
		StringBuilder returnMessage = new StringBuilder();
		if (null == returnMessage) {
			returnMessage = new StringBuilder();
		} else if (0 < returnMessage.length()) {
			returnMessage.append("\n");
		}

		// Produces, for example, "[pdq][10330][<version>] text". A null raw message leaves only
		// the tags and a trailing space.
		returnMessage.append("[").append(productNameAbbreviation_).append("]");
		returnMessage.append("[" + exceptionLocation + "]");
		returnMessage.append("[" + productVersion + "]");
		returnMessage.append(" ");

		if (null != rawMessage) {
			returnMessage.append(rawMessage);
		}

		return returnMessage.toString();
	}

	private int getNodeLineNumber(ASTNode node) {

		ASTNode root = node.getRoot();
		// Positions resolve only when the node's root is a CompilationUnit. Otherwise -1 is
		// returned, which equals intNotSet_, so getMessage omits it.
		if (root != null && root.getNodeType() == ASTNode.COMPILATION_UNIT) {
			CompilationUnit cu = (CompilationUnit) root;
			return cu.getLineNumber(node.getStartPosition());
		}
		return -1;
	}

	private int getNodeColumnNumber(ASTNode node) {

		ASTNode root = node.getRoot();
		if (root != null && root.getNodeType() == ASTNode.COMPILATION_UNIT) {
			CompilationUnit cu = (CompilationUnit) root;
			return cu.getColumnNumber(node.getStartPosition());
		}
		return -1;
	}
}
