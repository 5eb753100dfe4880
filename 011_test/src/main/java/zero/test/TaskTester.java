package zero.test;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;

import zero.cli.tasks.process.ExternalZeroProcess;

/**
 * Base class for CLI task tests. Subclasses that call failsWithUsage must override
 * getUsageStrings, which otherwise throws UnsupportedOperationException.
 */
public class TaskTester {

    static File appDir;
    static File logDir;
    ExternalZeroProcess process;
    static String successMessage = "CWPZT0600I";
    static String failureMessage = "CWPZT0601E";
    public static final String CONTAINS_STRING = "Output does not contain required string: ";
    static String LOGGING_CONFIG = "java.util.logging.config.file";

    public static String newline = System.getProperty("line.separator");

    public List<String> getUsageStrings() {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs once per test class, before any test, so appDir is set before run uses it as the
     * working directory of every process.
     */
    @BeforeClass
    public static void setupTaskTester() throws IOException {
        appDir = new File(".").getCanonicalFile();
        logDir = TestUtils.createFile(appDir, "logs");
        TestUtils.setupLogging();
    }

    /**
     * Every usage string must appear somewhere in output; their order and position are not
     * checked.
     */
    public void testForUsageStrings(String output) {
        for (String msg : getUsageStrings()) {
            Assert.assertTrue(CONTAINS_STRING + msg, output.contains(msg));
        }
    }

    /**
     * Runs a process however, it assumes nothing about the result. After the
     * task is complete, the caller can then obtain the status return code and
     * message, standard error and output, various process streams and input for
     * the process.
     * 
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process run(String... args) {
        // Stays null if the Process constructor throws; run then throws with the cause attached
        // instead of returning null.
        Process zeroProcess = null;
        // A single argument is split on single spaces, so "create myapp" becomes two arguments;
        // one argument containing a space cannot be passed unsplit.
        try {
            // if someone is calling with the String
            if (1 == args.length) {
                // then break them up so that we make an array of Strings
                args = args[0].split(" ");
            }

            zeroProcess = new Process();
            zeroProcess.setCommandArgs(args); // you can control with what
            // options you hit your
            // process
            zeroProcess.setWorkingDir(appDir);
            zeroProcess.execute();

        } catch (Exception e) {
            IOException ioe = new IOException("Failed to run zero");
            ioe.initCause(e);
            // Failures after construction are recorded on the process, not thrown, so check
            // getFailureCause when the exit code or output looks wrong.
            if (zeroProcess != null) {
                zeroProcess.setFailureCause(e);
            } else {
                throw new RuntimeException(ioe);
            }
        }
        return zeroProcess;
    }

    /**
     * Runs a process for a specific result of simply failure or success.
     * 
     * @param code the exit status of the process
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process runForCode(int code, String... args) {
        Process zeroProcess = run(args);
        // The exit code is compared only when a process exists; a null process fails the test
        // first.
        if (null == zeroProcess) {
            Assert.fail("process is null");
        } else {
            // The message includes the output, so a wrong exit code can be diagnosed from the test
            // report alone.
            Assert.assertEquals("expected status return code: " + code + ", "
                    + "instead statuc code " + zeroProcess.getExitcode()
                    + " was returned with the following message: "
                    + zeroProcess.getOutput(), code, zeroProcess.getExitcode());
        }

        return zeroProcess;
    }

    /**
     * Run the process an assert the outcome is success. This also means it will
     * return an exit code of 0. If it fails it will throw and exception with a
     * clear explanation. Success and Failure of the process is just an exit
     * code and does not have a correlation.
     * 
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process runForSuccess(String... args) {
        // The exit code is checked before the output, so a wrong code is reported even if
        // successMessage is also missing.
        Process zeroProcess = runForCode(0, args);

        Assert.assertTrue("cli output must have success message code: "
                + successMessage + "\nThe returned cli output message was: "
                + zeroProcess.getOutput(), zeroProcess.getOutput().contains(
                successMessage));

        return zeroProcess;
    }

    /**
     * Run the process an assert the outcome is success. This also means it will
     * return an exit code of 0. If it fails it will throw and exception with a
     * clear explanation. Success and Failure of the process is just an exit
     * code and does not have a correlation. The UNIT WANTS to verify that the
     * process claims succeed
     * 
     * @param outputTest message to test the output contains
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process runForSuccessMsg(String outputTest, String... args) {

        // Substring match: outputTest may appear anywhere in the output, and successMessage is not
        // required here.
        Process zeroProcess = runForCode(0, args);
        Assert.assertTrue("cli output must have success mesage: " + outputTest
                + "\nThe returned cli output message was: "
                + zeroProcess.getOutput(),
                zeroProcess.getOutput().contains(outputTest));

        return zeroProcess;
    }

    /**
     * Run the process an assert the outcome is failure. This also means it will
     * return an exit code of 1. If it fails it will throw and exception with a
     * clear explanation. Success and Failure of the process is just an exit
     * code and does not have a correlation.
     * 
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process runForFailure(String... args) {
        // Exit code 1 is required exactly; any other non-zero code fails the assertion.
        Process zeroProcess = runForCode(1, args);
        Assert.assertTrue("cli output must have failure message code: "
                + failureMessage + "\nThe returned cli output message was: "
                + zeroProcess.getOutput(), zeroProcess.getOutput().contains(
                failureMessage));

        return zeroProcess;
    }

    /**
     * Run the process an assert the outcome is failure. This also means it will
     * return an exit code of 1. If it fails it will throw and exception with a
     * clear explanation. Success and Failure of the process is just an exit
     * code and does not have a correlation. This method also EXPECTS a failure
     * message.
     * 
     * @param outputTest the message being tested
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process runForFailureMsg(String outputTest, String... args) {

        // Unlike runForFailure, failureMessage itself is not required, only outputTest.
        Process zeroProcess = runForCode(1, args);
        Assert.assertTrue("cli output must have error mesage: " + outputTest
                + "\nThe returned cli output message was: "
                + zeroProcess.getOutput(),
                zeroProcess.getOutput().contains(outputTest));
        return zeroProcess;
    }

    /**
     * Run the process an assert the outcome is usage message. It also means it
     * will return an exit code of 1 with the failure message code, and the
     * output must contain every usage string. If it fails it will throw and
     * exception with a clear explanation.
     * 
     * @param args flags, arguments and options for the command
     * @return process entity
     */
    public Process failsWithUsage(String... args) {
        // Checks run in order: exit code, then failureMessage, then every usage string. The first
        // unmet check ends the test.
        Process zeroProcess = runForCode(1, args);
        Assert.assertTrue("cli output must have failure message code: "
                + failureMessage + "\nThe returned cli output message was "
                + zeroProcess.getOutput(), zeroProcess.getOutput().contains(
                failureMessage));
        testForUsageStrings(zeroProcess.getOutput());
        return zeroProcess;
    }
}
