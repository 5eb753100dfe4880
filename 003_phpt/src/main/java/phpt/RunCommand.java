/*
 * Runs a PHP command as a child process and returns its standard output as lines, with standard
 * output and standard error each read by its own handler while this thread waits.
 */
package phpt;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class RunCommand {
	private String phpCommand;

	public RunCommand(String phpBuildName) {
		super();
		this.phpCommand = phpBuildName;
	}

	/**
	 * Waits on this object's monitor, rechecking both handlers' finished flags each time the wait
	 * returns; only standard output lines are returned, and any exception, including an
	 * interrupted wait, becomes a StopBuildDisasterException.
	 */
	public String[] runToArray(String[] cmdArray, Charset charSet) throws StopBuildDisasterException {
		String[] output = null;

		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(cmdArray);
			StreamHandler error = new StreamHandler(this, p.getErrorStream(), "ERROR", charSet);
			StreamHandler input = new StreamHandler(this, p.getInputStream(), charSet);

			error.start();
			input.start();

			synchronized (this) {
				while (!error.isFinished() || !input.isFinished()) {
					wait();
				}
			}

			output = input.getResult();
			return output;

		} catch (Exception exception) {
			System.out.println("Exception running application: " + exception);
			exception.printStackTrace();
			throw new StopBuildDisasterException(exception);
		}
	}

	public String[] run(String scriptToRun, Charset charSet) throws StopBuildDisasterException {
		// The build name is split on whitespace, as it may carry options; the script path stays
		// one argument, even when it contains spaces.
		String[] build = phpCommand.split("\\s+");
		// E.g. build "php -n" and script "/tmp/a b.php" give the array php, -n, /tmp/a b.php.
		String[] command = Arrays.copyOf(build, build.length + 1);
		command[build.length] = scriptToRun;
		return runToArray(command, charSet);
	}
}
