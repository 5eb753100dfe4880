package com.ibm.pdq.tools.internal;

import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.Tool;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The options of one group of artifacts (the global options, or one line of an options file), the
 * artifacts with their types (INTERFACE or PUREQUERY_XML_FILE) and the errors found while the
 * options were read.
 */
public class ArtifactOptionsSet {

	private final Map<PossibleArgs, String> options_ = new EnumMap<PossibleArgs, String>(PossibleArgs.class);
	private final Map<String, PossibleArgs> artifacts_ = new LinkedHashMap<String, PossibleArgs>();
	private final List<String> errors_ = new ArrayList<String>();
	/** The errors of the last check, the read errors first. */
	private List<String> checkedErrors_ = errors_;
	private boolean helpRequested_;

	/** A copy of the options (not the artifacts or errors) of another set. */
	public ArtifactOptionsSet copyOptions() {
		ArtifactOptionsSet copy = new ArtifactOptionsSet();
		copy.options_.putAll(options_);
		return copy;
	}

	public boolean isHelpRequested() {
		return helpRequested_;
	}

	public void setHelpRequested(boolean helpRequested) {
		helpRequested_ = helpRequested;
	}

	/** The value of the option, or null when it is not set or the tool does not take it. */
	public String getOption(Tool tool, PossibleArgs arg) {
		return arg.isForTool(tool) ? options_.get(arg) : null;
	}

	public String getOption(Tool tool, PossibleArgs arg, String defaultValue) {
		String value = getOption(tool, arg);
		return value == null ? defaultValue : value;
	}

	public void setOption(Tool tool, PossibleArgs arg, String value) {
		options_.put(arg, value);
	}

	/** Sets the option unless it is set already. */
	public void setOptionIfNotSet(PossibleArgs arg, String value) {
		if (!options_.containsKey(arg)) {
			options_.put(arg, value);
		}
	}

	public boolean isOptionSetToTrue(Tool tool, PossibleArgs arg) {
		return "TRUE".equalsIgnoreCase(getOption(tool, arg));
	}

	public void addArtifact(String name, PossibleArgs type) {
		artifacts_.put(name, type);
	}

	/** Artifact name to type, in the order they were given. */
	public Map<String, PossibleArgs> getArtifactNamesAndTypes() {
		return artifacts_;
	}

	public void addError(String message) {
		errors_.add(message);
	}

	/**
	 * Checks the options for the tool: no errors while reading, a URL unless DBRM files are
	 * generated, known values of -generateDBRM and -isolationLevel. Options the tool does not take
	 * are logged as ignored.
	 */
	public boolean checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored(Tool tool) {
		List<String> errors = new ArrayList<String>(errors_);
		for (PossibleArgs arg : options_.keySet()) {
			if (!arg.isForTool(tool)) {
				ToolsLogger.getLogger().log(Level.WARNING, "The option " + arg + " is ignored by the " + tool.name().toLowerCase() + ".");
			}
		}
		if (tool == Tool.BINDER) {
			String dbrm = options_.get(PossibleArgs.GENERATE_DBRM);
			if (dbrm != null && !dbrm.equalsIgnoreCase("TRUE") && !dbrm.equalsIgnoreCase("FALSE")) {
				errors.add("The value of " + PossibleArgs.GENERATE_DBRM + " must be TRUE or FALSE: " + dbrm);
			}
			if (options_.get(PossibleArgs.URL) == null && !isOptionSetToTrue(tool, PossibleArgs.GENERATE_DBRM)) {
				errors.add("The option " + PossibleArgs.URL + " is required.");
			}
			String isolation = options_.get(PossibleArgs.ISOLATION_LEVEL);
			if (isolation != null && !isolation.toUpperCase().matches("UR|CS|RS|RR")) {
				errors.add("The value of " + PossibleArgs.ISOLATION_LEVEL + " must be UR, CS, RS or RR: " + isolation);
			}
		}
		checkedErrors_ = errors;
		return errors.isEmpty();
	}

	/** The errors, one a line (or separated by "; " when oneLine is set); "" when there are none. */
	public String getToolsOptionsErrorMessages(boolean oneLine) {
		return String.join(oneLine ? "; " : XmlTags.CRLF, checkedErrors_);
	}
}
