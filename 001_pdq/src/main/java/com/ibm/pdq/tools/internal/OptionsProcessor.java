package com.ibm.pdq.tools.internal;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Reads the options of the tools from the command line, from an options file or from the tooling
 * API, merges them into one ArtifactOptionsSet per group of artifacts, and prints the outcome.
 * <p>
 * Command line: "-option value" pairs; -interface and -xmlFile take one or more names; -help takes
 * none. Options file (java.util.Properties): each key is an artifact (a name ending in .xml is an
 * XML file, any other an interface) whose value holds its own options; the key defaultOptions holds
 * options for all artifacts. Command-line options come first, then the artifact's line, then the
 * default options.
 */
public class OptionsProcessor {

	public static enum TypeOfOptions {
		/** the command line: artifacts and an options file may be given */
		GLOBAL_OR_COMMAND_LINE,
		/** a line of an options file: options only */
		OPTIONS_FILE_LINE
	}

	public static final String DEFAULT_OPTIONS = "defaultOptions";

	public static ArtifactOptionsSet parseCommandLineArgumentsForTheGlobalArtifactOptionsSet(Tool tool, String[] args, TypeOfOptions typeOfOptions) {
		ArtifactOptionsSet set = new ArtifactOptionsSet();
		parseWords(tool, args, set, typeOfOptions);
		return set;
	}

	private static void parseWords(Tool tool, String[] words, ArtifactOptionsSet set, TypeOfOptions typeOfOptions) {
		for (int i = 0; i < words.length; i++) {
			PossibleArgs arg = PossibleArgs.fromSpelling(words[i]);
			if (arg == null) {
				set.addError("Unrecognized option: " + words[i]);
			} else if (arg == PossibleArgs.HELP) {
				set.setHelpRequested(true);
			} else if (typeOfOptions != TypeOfOptions.GLOBAL_OR_COMMAND_LINE && (arg.isArtifact() || arg == PossibleArgs.OPTIONS_FILE)) {
				set.addError("The option " + arg + " is allowed only on the command line.");
			} else if (arg.isArtifact()) {
				int first = i;
				while (i + 1 < words.length && !words[i + 1].startsWith("-")) {
					set.addArtifact(words[++i], arg);
				}
				if (i == first) {
					set.addError("The option " + arg + " needs at least one name.");
				}
			} else if (i + 1 < words.length) {
				set.setOption(tool, arg, words[++i]);
			} else {
				set.addError("The option " + arg + " needs a value.");
			}
		}
	}

	/** Splits an options line into words; a double-quoted part is one word. */
	private static String[] splitLine(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				(word == null ? word = new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words.toArray(new String[words.size()]);
	}

	public static Properties parseOptionsFile(String optionsFileName) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(optionsFileName)) {
			properties.load(in);
		} catch (IOException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FILE_NOTFND2", optionsFileName), e, 10300);
		}
		return properties;
	}

	private static PossibleArgs getArtifactType(String artifactName) {
		return artifactName.toLowerCase().endsWith(".xml") ? PossibleArgs.PUREQUERY_XML_FILE : PossibleArgs.INTERFACE;
	}

	/** Puts the default options of the file into the global set where it has no value yet. */
	private static void applyDefaults(Tool tool, ArtifactOptionsSet global, Properties optionsFile) {
		String defaults = optionsFile == null ? null : optionsFile.getProperty(DEFAULT_OPTIONS);
		if (defaults != null) {
			ArtifactOptionsSet defaultSet = new ArtifactOptionsSet();
			parseWords(tool, splitLine(defaults), defaultSet, TypeOfOptions.OPTIONS_FILE_LINE);
			for (PossibleArgs arg : PossibleArgs.values()) {
				String value = defaultSet.getOption(tool, arg);
				if (value != null) {
					global.setOptionIfNotSet(arg, value);
				}
			}
			String errors = defaultSet.getToolsOptionsErrorMessages(true);
			if (errors.length() > 0) {
				global.addError(DEFAULT_OPTIONS + ": " + errors);
			}
		}
	}

	/** The set of one artifact: the command-line options, then the artifact's line of the file, then the default options. */
	private static ArtifactOptionsSet getArtifactSet(Tool tool, ArtifactOptionsSet global, String artifactName, Properties optionsFile) {
		ArtifactOptionsSet set = global.copyOptions();
		String line = optionsFile == null ? null : optionsFile.getProperty(artifactName);
		if (line != null) {
			parseWords(tool, splitLine(line), set, TypeOfOptions.OPTIONS_FILE_LINE);
			for (PossibleArgs arg : PossibleArgs.values()) {
				String value = global.getOption(tool, arg);
				if (value != null) {
					set.setOption(tool, arg, value);
				}
			}
		}
		applyDefaults(tool, set, optionsFile);
		set.addArtifact(artifactName, getArtifactType(artifactName));
		return set;
	}

	public static ArtifactOptionsSet getGlobalArtifactOptionsSetFromTooling(Tool tool, String username, String password, String url) {
		ArtifactOptionsSet set = new ArtifactOptionsSet();
		if (username != null) {
			set.setOption(tool, PossibleArgs.USERNAME, username);
		}
		if (password != null) {
			set.setOption(tool, PossibleArgs.PASSWORD, password);
		}
		if (url != null) {
			set.setOption(tool, PossibleArgs.URL, url);
		}
		return set;
	}

	public static ArtifactOptionsSet getArtifactOptionsSetFromFileAsPropertiesAndUpdateGlobalOptionsWithDefaultsForTooling(Tool tool, ArtifactOptionsSet global,
			String artifactName, Properties optionsFileContents) {
		ArtifactOptionsSet commandLine = global.copyOptions();
		applyDefaults(tool, global, optionsFileContents);
		return getArtifactSet(tool, commandLine, artifactName, optionsFileContents);
	}

	/**
	 * One set for the artifacts of the command line (the global set itself) and one per artifact of
	 * the options file. With no artifact at all, the global set gets an error.
	 */
	public static ArtifactOptionsSet[] getAllArtifactOptionsSetsAndUpdateGlobalOptionsWithDefaultsNotForTooling(Tool tool, ArtifactOptionsSet global) {
		String fileName = global.getOption(tool, PossibleArgs.OPTIONS_FILE);
		Properties optionsFile = fileName == null ? null : parseOptionsFile(fileName);
		ArtifactOptionsSet commandLine = global.copyOptions();
		applyDefaults(tool, global, optionsFile);
		List<ArtifactOptionsSet> sets = new ArrayList<ArtifactOptionsSet>();
		if (!global.getArtifactNamesAndTypes().isEmpty()) {
			sets.add(global);
		}
		if (optionsFile != null) {
			for (String name : new TreeSet<String>(optionsFile.stringPropertyNames())) {
				if (!name.equals(DEFAULT_OPTIONS)) {
					sets.add(getArtifactSet(tool, commandLine, name, optionsFile));
				}
			}
		}
		if (sets.isEmpty()) {
			global.addError("No artifact was given: use " + PossibleArgs.INTERFACE + ", " + PossibleArgs.PUREQUERY_XML_FILE + " or " + PossibleArgs.OPTIONS_FILE + ".");
		}
		return sets.toArray(new ArtifactOptionsSet[sets.size()]);
	}

	private static String getToolName(Tool tool) {
		return tool == Tool.BINDER ? "StaticBinder" : "Generator";
	}

	public static void printErrorsForFailure(Tool tool, ArtifactOptionsSet set, String artifactName, DataRuntimeException exception) {
		System.out.println(artifactName == null ? "The options of the " + getToolName(tool) + " are not valid."
				: "The " + getToolName(tool) + " failed for " + artifactName + ".");
		String errors = set.getToolsOptionsErrorMessages(false);
		if (errors.length() > 0) {
			System.out.println(errors);
		}
		if (exception != null) {
			System.out.println(exception.getMessage());
		}
		if (artifactName == null) {
			System.out.println("Use " + PossibleArgs.HELP + " for the usage.");
		}
	}

	public static void printHorizontalLine() {
		System.out.println("-".repeat(72));
	}

	public static void printResults(Tool tool, int numberOfSuccesses, int numberOfFailures) {
		printHorizontalLine();
		System.out.println("Results of the " + getToolName(tool) + ": " + numberOfSuccesses + " succeeded, " + numberOfFailures + " failed.");
	}

	public static void printSuccess(Tool tool, ArtifactOptionsSet set, String artifactName) {
		System.out.println("The " + getToolName(tool) + " completed successfully for " + artifactName + ".");
	}
}
