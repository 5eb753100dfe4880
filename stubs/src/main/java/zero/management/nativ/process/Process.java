// Stand-in for the native process library (zero.management.nativ.process), called members only:
// a started process, handed on to java.lang.Process.
package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

public class Process {
    private final java.lang.Process process;

    Process(java.lang.Process process) {
        this.process = process;
    }

    public void waitForTermination() throws ProcessOpException {
        try {
            process.waitFor();
        } catch (InterruptedException x) {
            throw new ProcessOpException("Interrupted while waiting for process " + process.pid(), x);
        }
    }

    /** @return the exit code; the process must have ended */
    public int getExitCode() {
        return process.exitValue();
    }

    public String id() throws ProcessOpException {
        return String.valueOf(process.pid());
    }

    public boolean isAlive() throws ProcessOpException {
        return process.isAlive();
    }
}
