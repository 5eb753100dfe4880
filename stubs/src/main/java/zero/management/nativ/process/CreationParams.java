// Stand-in for the native process library (zero.management.nativ.process), called members only:
// what ProcessFactory.create starts (handed on to java.lang.ProcessBuilder).
package zero.management.nativ.process;

import java.util.Arrays;

public class CreationParams {
    String executable;
    String workingDirectory;
    String[] commandLineArgs = new String[0];
    boolean detachProcess;
    boolean inheritParentStreams;
    String stdOut;
    String stdErr;
    String[] environment;

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setCommandLineArgs(String[] commandLineArgs) {
        this.commandLineArgs = commandLineArgs;
    }

    /** A detached process starts a session of its own, so it outlives the parent's terminal. */
    public void setDetachProcess(boolean detachProcess) {
        this.detachProcess = detachProcess;
    }

    public void setInheritParentStreams(boolean inheritParentStreams) {
        this.inheritParentStreams = inheritParentStreams;
    }

    /**
     * @param fd 1 for stdout, 2 for stderr
     */
    public void setStdFileName(int fd, String fileName) {
        if (fd == 1) {
            stdOut = fileName;
        } else if (fd == 2) {
            stdErr = fileName;
        }
    }

    /** "NAME=value" entries, replacing the parent's environment. */
    public void setEnvironment(String[] environment) {
        this.environment = environment;
    }

    @Override
    public String toString() {
        return "executable=" + executable + " args=" + Arrays.toString(commandLineArgs) + " dir=" + workingDirectory
                + " detach=" + detachProcess + " inherit=" + inheritParentStreams + " stdout=" + stdOut + " stderr=" + stdErr;
    }
}
