package phpt.strategy;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Base clase for each strategy to run a PHPT test scrip in a different way.
 */
public abstract class TestStrategy {

    // The TestManager instance is saved in this top-level base class
    // to be made available to each strategy implementation

    private TestManager testManager = null;

    /*
     * The maximum number of Java exceptions to output when an exception occurs.
     */

    private static final int MAX_EXCEPTION_NESTING = 5;

    /**
     * Creates a strategy to run PHP scripts.
     * 
     * @param testManager is the controller that creates the test strategy.
     */

    public TestStrategy(final TestManager testManager) {
        // Stored as given; subclasses reach it through getTestManager.
        this.testManager = testManager;
    }

    /**
     * Gets the test manager controlling the test strategy.
     * 
     * @return the test manager controlling the test strategy.
     */

    public TestManager getTestManager() {
        return this.testManager;
    }

    /**
     * Runs a PHPT test script using the specified test strategy.
     * 
     * @param testFile is class containing the basic PHPT test sections.
     * @param fileName is the name of the file to be run as a script.
     * @return a string array containing the output from the test script and a flag indicating the command that was issued
     * or the scrip that should run.
     * 
     * @throws StopBuildDisasterException when the test framework fails in an unexpected way rendering further testing
     * invalid.
     */

    public abstract String[] runScript(PhptTest testFile, String fileName, Charset charSet) throws StopBuildDisasterException;

    /**
     * Handles exceptions that occur when running a PHPT test script. NOTE: This method should be overridden to perform any
     * shutdown operations appropriate to the application server being used.
     * 
     * @param exception is the shutdown exception to be handled.
     * @return the output corresponding to the exception thrown.
     * 
     * @throws StopBuildDisasterException is the original exception thrown if it IS to be rethrown.
     */

    public String[] onException(StopBuildDisasterException exception) throws StopBuildDisasterException {

        // When exceptions are ignored, the cause chain becomes output lines that are printed and
        // returned. Otherwise the exception is rethrown unchanged.
        if (this.testManager.isIgnoreExceptions()) {
            ArrayList<String> result = new ArrayList<String>();
            Throwable scanException = exception;
            // Walks at most five levels: the top exception plus four causes. Each level adds its
            // toString line, prefixed with "  Caused by: " after the first level, then its stack
            // frames.
            for (int level = 0; level < TestStrategy.MAX_EXCEPTION_NESTING; ++level) {
                result.add(((level > 0) ? "  Caused by: " : new String()) + scanException);
                List<StackTraceElement> elements = Arrays.asList(scanException.getStackTrace());
                for (StackTraceElement traceElement : elements)
                    result.add(traceElement.toString());
                scanException = scanException.getCause();
                if (scanException == null)
                    break;
            }
            // Still non-null only when all five levels were written and a further cause remains;
            // the "..." line marks the cut.
            if (scanException != null)
                result.add("...");
            // The same lines go to standard error and are returned as the test output.
            for (int line = 0; line < result.size(); ++line)
                System.err.println(result.get(line));
            return result.toArray(new String[0]);
        }

        throw exception;

    }

}
