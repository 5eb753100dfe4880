package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.CliException;

/**
 * A task's arguments: options "-name" or "-name=value" (split at the first "="; an option may
 * repeat) and operands (words not starting with "-").
 */
public class CommandLine {
	private List<String> validOptions = new ArrayList<String>();
	private int maxOperands = 0;
	private final Map<String, List<String>> options = new HashMap<String, List<String>>();
	private final List<String> operands = new ArrayList<String>();

	/**
	 * @param valid the option names, with their "-"
	 * @param max the most operands allowed
	 */
	public void setValidOptions(List<String> valid, int max) {
		validOptions = valid;
		maxOperands = max;
	}

	public void parse(List<String> args) throws CliException {
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				operands.add(arg);
				if (operands.size() > maxOperands) {
					throw new CliException("Too many arguments: " + operands);
				}
				continue;
			}
			int eq = arg.indexOf('=');
			String name = (eq < 0) ? arg : arg.substring(0, eq);
			if (!validOptions.contains(name)) {
				throw new CliException("Unknown option: " + arg);
			}
			List<String> values = options.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				options.put(name, values);
			}
			if (eq >= 0) {
				values.add(arg.substring(eq + 1));
			}
		}
	}

	public boolean hasOption(String name) {
		return options.containsKey(name);
	}

	/**
	 * @return the values given to the option, in order (a list the caller may change), or null
	 *         when the option was not given
	 */
	public List<String> getOptionList(String name) {
		List<String> values = options.get(name);
		return (values == null) ? null : new ArrayList<String>(values);
	}
}
