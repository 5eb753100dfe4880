/*
 * Prints a tool's usage on standard output: a fixed header for the binder, or a one-line
 * placeholder for any other tool, followed by one line per option that the tool takes, in the
 * enum's declaration order.
 */
package com.ibm.pdq.tools.internal;

import com.ibm.pdq.tools.Tool;

/**
 * The usage text of a tool, on standard output.
 */
public class Help {

	public static void displayHelp(Tool tool) {
		if (tool == Tool.BINDER) {
			System.out.println("Usage: java com.ibm.pdq.tools.StaticBinder -url <jdbc url> [-username <user> -password <password>]");
			System.out.println("         (-interface <name> ... | -xmlFile <file> ... | -optionsFile <file>) [options]");
			System.out.println("Binds the SQL statements of each artifact as packages <root name><isolation level 1..4> on the");
			System.out.println("database, or writes them as DBRM files. Exit code 0 when every artifact succeeded, else 255.");
		} else {
			System.out.println("Usage: options of the generator");
		}
		System.out.println();
		System.out.println("Options:");
		for (PossibleArgs arg : PossibleArgs.values()) {
			if (arg.isForTool(tool)) {
				// An option with an empty value hint, such as -help, shows only its spelling; the
				// name is padded to 28 columns so that the descriptions line up.
				String name = arg + (arg.getValueHint().length() > 0 ? " " + arg.getValueHint() : "");
				System.out.println(String.format("  %-28s %s", name, arg.getDescription()));
			}
		}
	}
}
