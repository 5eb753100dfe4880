/*
 * JUnit calls these hooks as the tests run. One flag per test lets a failed test print only its
 * FAIL line, with no PASS line when it finishes. When the run ends, the listener prints each
 * failure's trace with JUnit runner frames hidden, then a tally taken from the Result.
 */
package zero.test.listeners;

import java.io.PrintStream;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import zero.test.Messages;

/**
 * Prints a line for each test as it ends (PASS, FAIL with the message, SKIP), then each failure
 * with its trace (less the frames of the JUnit runner and what called it) and a summary.
 */
public class CliRunListener extends RunListener {
    private static final String RUNNER_FRAME = "\tat org.junit.internal.runners.";
    private final PrintStream out;
    private boolean failed = false;

    public CliRunListener(PrintStream out) {
        this.out = out;
    }

    @Override
    public void testStarted(Description description) {
        failed = false;
    }

    @Override
    public void testFailure(Failure failure) {
        failed = true;
        out.println(Messages.___2("CliRunListener.FAILED", failure.getDescription().getDisplayName(), failure.getMessage()));
    }

    @Override
    public void testIgnored(Description description) {
        out.println(Messages.___2("CliRunListener.SKIPPED", description.getDisplayName()));
    }

    @Override
    public void testFinished(Description description) {
        if (!failed) {
            out.println(Messages.___2("CliRunListener.PASSED", description.getDisplayName()));
        }
    }

    @Override
    public void testRunFinished(Result result) {
        int n = 0;
        for (Failure failure : result.getFailures()) {
            out.println(Messages.___2("CliRunListener.FAILURE", ++n, failure.getTestHeader()));
            boolean runner = false;
            for (String line : failure.getTrace().split("\\R")) {
                // A runner frame starts a hidden stretch that lasts until a "Caused by" line,
                // which is printed and ends it; e.g. frames my.T.f, org.junit.internal.runners.R,
                // sun.reflect.M print only the first.
                runner = line.startsWith(RUNNER_FRAME) || (runner && !line.startsWith("Caused by"));
                if (!runner) {
                    out.println(line);
                }
            }
        }
        // Passed is run minus failures, and the run time is in milliseconds, so 2500 prints as 2.5
        // seconds.
        out.println(Messages.___2("CliRunListener.SUMMARY", result.getRunCount(),
                result.getRunCount() - result.getFailureCount(), result.getFailureCount(),
                result.getIgnoreCount(), result.getRunTime() / 1000.0));
    }
}
