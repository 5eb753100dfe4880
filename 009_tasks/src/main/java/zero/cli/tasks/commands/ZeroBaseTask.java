package zero.cli.tasks.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * A command-line task, run as a handler of the "cliTask" event: onCliTask() hands the task's
 * arguments (/event/args) to runTask; a CliException is logged and makes the exit code 1.
 */
public abstract class ZeroBaseTask {
	private static final String CLASS_NAME = ZeroBaseTask.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * @return the task's name on the command line
	 */
	public abstract String getCommand();

	/**
	 * @param args the words after the task name
	 */
	public abstract void runTask(List<String> args) throws CliException;

	public void onCliTask() {
		List<String> args = GlobalContext.zget("/event/args");
		try {
			runTask(args == null ? new ArrayList<String>() : new ArrayList<String>(args));
		} catch (CliException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onCliTask", getCommand() + ": " + e.getMessage(), e);
			GlobalContext.zput("/config/exitCode", 1);
		}
	}

	/**
	 * @return the application's root directory
	 */
	public File getResolvedAppRoot() {
		return new File((String) GlobalContext.zget("/config/root"));
	}

	/**
	 * @return the zero home (/config/zerohome, else the ZERO_HOME environment variable), or null
	 */
	public File getZeroHome() {
		String home = GlobalContext.zget("/config/zerohome");
		if (home == null) {
			home = System.getenv("ZERO_HOME");
		}
		return (home == null) ? null : new File(home);
	}
}
