/*
 * Extends the external process wrapper with a settable throwable, letting a runner record why
 * executing the process failed and callers read it afterward.
 */
package zero.test;

import java.io.IOException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.process.ExternalZeroProcess;

public class Process extends ExternalZeroProcess {

    /**
     * Stays null unless setFailureCause is called, so null means no failure was recorded.
     */
    private Throwable failureCause = null;
    
    public Process() throws ExternalProcessException, CliException, IOException {
    }

    public void setFailureCause(Throwable failureCause) {
        this.failureCause = failureCause;
    }

    public Throwable getFailureCause() {
        return failureCause;
    }

}
