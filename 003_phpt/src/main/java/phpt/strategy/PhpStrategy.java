package phpt.strategy;

import java.nio.charset.Charset;

import phpt.FileHandler;
import phpt.PhptTest;
import phpt.RunCommand;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/**
 * Strategy to run PHP scripts as a command line statements using a php-cgi interpreter.
 */
public class PhpStrategy extends TestStrategy {

    /**
     * Creates a strategy to run PHPT tests.
     * 
     * @param testManager is the controller that creates the test strategy.
     */

    public PhpStrategy(final TestManager testManager) {
        super(testManager);
    }

    /**
     * Runs a PHPT test script using the php-cgi interpreter.
     * 
     * @param testFile is class containing the basic PHPT test sections.
     * @param fileName is the name of the file to be run as a script.
     * @return a string array containing the output from the php-cgi interpreter with flags indicating the command that
     * was issued or the scrip that should run.
     * 
     * @throws StopBuildDisasterException when the test framework fails in an unexpected way rendering further testing
     * invalid.
     */

    @Override
    public String[] runScript(PhptTest testFile, String fileName, Charset charSet) throws StopBuildDisasterException {
        // A new RunCommand is made for each script, built from the build name.
        RunCommand command = new RunCommand(getTestManager().getBuildName());
        // The charset comes from FileHandler.determineCharset on the file itself, not from the
        // charSet argument.
        return command.run(fileName, FileHandler.determineCharset(fileName));
    }

}
