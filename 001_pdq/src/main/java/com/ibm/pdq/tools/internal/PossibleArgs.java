/*
 * Declares each tool option once, with the spelling matched on the command line, a value hint and
 * a description for the help text, and the set of tools that accept it. Parsers look options up by
 * spelling, and the help lists the options of one tool. Option sets return null for a value whose
 * option the asking tool does not take.
 */
package com.ibm.pdq.tools.internal;

import com.ibm.pdq.tools.Tool;

import java.util.EnumSet;

/**
 * The options of the tools, with their command-line spelling (toString gives it, e.g.
 * "-isolationLevel"), the tools that take them and a line of help.
 */
public enum PossibleArgs {
	URL("-url", "<jdbc url>", "URL of the database to bind to", Tool.BINDER),
	USERNAME("-username", "<user>", "user name for the database", Tool.BINDER),
	PASSWORD("-password", "<password>", "password for the database", Tool.BINDER),
	INTERFACE("-interface", "<name> ...", "interfaces whose generated implementation classes are bound", Tool.BINDER, Tool.GENERATOR),
	PUREQUERY_XML_FILE("-xmlFile", "<file> ...", "XML files (descriptor or capture files) whose statements are bound", Tool.BINDER),
	OPTIONS_FILE("-optionsFile", "<file>", "file of options per artifact: <artifact> = <options>, defaultOptions = <options>", Tool.BINDER, Tool.GENERATOR),
	BIND_OPTIONS("-bindOptions", "\"<options>\"", "bind options, e.g. \"QUALIFIER S1 ISOLATION CS\"", Tool.BINDER),
	ISOLATION_LEVEL("-isolationLevel", "UR|CS|RS|RR", "bind only the package of this isolation level (default: all four)", Tool.BINDER),
	GENERATE_DBRM("-generateDBRM", "TRUE|FALSE", "write DBRM files instead of binding", Tool.BINDER),
	OUTPUT_DBRM_PATH("-outputDBRMPath", "<directory>", "directory of the DBRM files (default: working directory)", Tool.BINDER),
	BASE_DATA_OVERRIDE("-baseDataOverride", "<class>", "base class of the generated implementation classes", Tool.GENERATOR),
	TRACE_FILE("-traceFile", "<file>", "file of the trace", Tool.BINDER, Tool.GENERATOR),
	TRACE_LEVEL("-traceLevel", "<level>", "trace level: OFF, SEVERE, WARNING, INFO, FINE, FINER, FINEST or ALL", Tool.BINDER, Tool.GENERATOR),
	HELP("-help", "", "show this help", Tool.BINDER, Tool.GENERATOR);

	private final String spelling_;
	private final String valueHint_;
	private final String description_;
	private final EnumSet<Tool> tools_;

	/**
	 * Taking a first tool plus varargs lets EnumSet.of build the set with no empty case, so every
	 * option belongs to at least one tool.
	 */
	private PossibleArgs(String spelling, String valueHint, String description, Tool first, Tool... rest) {
		spelling_ = spelling;
		valueHint_ = valueHint;
		description_ = description;
		tools_ = EnumSet.of(first, rest);
	}

	public boolean isForTool(Tool tool) {
		return tools_.contains(tool);
	}

	/** True for the artifact options, which take a list of names. */
	public boolean isArtifact() {
		// After these two options the parser takes each following word that does not start with
		// '-' as an artifact name.
		return this == INTERFACE || this == PUREQUERY_XML_FILE;
	}

	public String getValueHint() {
		return valueHint_;
	}

	public String getDescription() {
		return description_;
	}

	/** The option named by a command-line word (any case), or null. */
	public static PossibleArgs fromSpelling(String word) {
		for (PossibleArgs arg : values()) {
			// The match ignores case, so -XMLFILE and -xmlFile give the same option; a null word
			// matches nothing and yields null.
			if (arg.spelling_.equalsIgnoreCase(word)) {
				return arg;
			}
		}
		return null;
	}

	/**
	 * Returns the spelling rather than the constant name, so messages that concatenate an option
	 * show, for example, -isolationLevel.
	 */
	@Override
	public String toString() {
		return spelling_;
	}
}
