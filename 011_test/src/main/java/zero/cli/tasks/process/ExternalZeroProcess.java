package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zero.core.context.GlobalContext;

/**
 * Runs the zero launcher of the zero home (/config/zerohome, else the environment's ZERO_HOME) as
 * an external process: {@code zero args...} in a working directory, its standard error merged
 * into its output, which is kept with the exit code.
 */
public class ExternalZeroProcess {
    private final File launcher;
    private String[] commandArgs = new String[0];
    private File workingDir = null;
    private int exitcode = -1;
    private String output = null;

    public ExternalZeroProcess() throws ExternalProcessException, IOException {
        String home = (GlobalContext.getContext() != null) ? (String) GlobalContext.zget("/config/zerohome") : null;
        if (home == null) {
            home = System.getenv("ZERO_HOME");
        }
        if (home == null) {
            throw new ExternalProcessException("No zero home: set ZERO_HOME to the directory of the zero launcher");
        }
        launcher = new File(home, "zero").getCanonicalFile();
        if (!launcher.isFile()) {
            throw new ExternalProcessException("No zero launcher in the zero home: " + launcher);
        }
    }

    public void setCommandArgs(String[] commandArgs) {
        this.commandArgs = commandArgs;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Runs the launcher to its end.
     */
    public void execute() throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(launcher.getPath());
        command.addAll(Arrays.asList(commandArgs));
        Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
        process.getOutputStream().close();
        output = new String(process.getInputStream().readAllBytes());
        exitcode = process.waitFor();
    }

    public int getExitcode() {
        return exitcode;
    }

    public String getOutput() {
        return output;
    }
}
