package phpt.strategy;

import java.nio.charset.Charset;

import phpt.BuildType;
import phpt.ExecutorFactory;
import phpt.PhptTest;
import phpt.ScriptExecutor;
import phpt.StopBuildDisasterException;
import phpt.TestManager;

/*
 * Strategy to run PHPT tests by running php command statements via an external executor or single executing the files
 * using OneP8.
 */
public class P8Strategy extends TestStrategy {

    /**
     * Creates a strategy to run PHPT tests.
     * 
     * @param testManager is the controller that creates the test strategy.
     */

    public P8Strategy(final TestManager testManager) {
        super(testManager);
    }

    /**
     * Runs a PHPT test script using a php runtime.
     * 
     * @param testFile is class containing the basic PHPT test sections.
     * @param fileName is the name of the file to be run as a script.
     * @return a string array containing the output from the php runtime with flags indicating the command that was issued
     * or the scrip that should run.
     * 
     * @throws StopBuildDisasterException when the test framework fails in an unexpected way rendering further testing
     * invalid.
     */

    @Override
    public String[] runScript(PhptTest testFile, String fileName, Charset charSet) throws StopBuildDisasterException {
        TestManager testManager = getTestManager();
        boolean debug = testManager.isDebug();
        ScriptExecutor runtime = null;
        ExecutorFactory factory = testManager.getExecutorFactory();
        // OneP8 builds reuse the factory's shared runtime and never dispose it here. Other builds
        // create a fresh runtime for each script.
        if (testManager.getBuildType() == BuildType.OneP8) {
            runtime = factory.getRuntimeInstance();
            return runtime.run(debug, fileName, testFile);
        }
        try {
            runtime = factory.createRuntimeInstance();
            assert runtime.getRuntimeManager() != null;
            return runtime.run(debug, fileName, testFile);
        } finally {
            if (runtime != null)
                runtime.dispose();
        }
    }

}
