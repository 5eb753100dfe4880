package zero.test.runners;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.internal.runners.InitializationError;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;
import zero.core.context.GlobalContext;
import zero.test.Messages;

/**
 * The PHPT tests of one folder of the application: every folder under its tests folder (that one
 * included) that holds .phpt files is a suite, named by its path relative to the application
 * ("tests", "tests/more"). Each test runs through the PHPT runner's P8 build (a new PHP runtime a
 * script, with its INI section) and is described as "name.phpt(suite)"; the generated scripts
 * and, for a failure, its .out, .exp and .diff go to reports/phpt/suite.
 */
public class PhpTestSuite extends Runner {
    /** the application's PHPT tests, relative to its root */
    public static final String TESTS_DIR = "tests";
    private static final String ARTIFACTS_DIR = "reports/phpt";

    private final String name;
    private final TestManager manager = new TestManager();
    private final List<PhptTest> tests;

    public static List<PhpTestSuite> buildSuites() throws InitializationError {
        List<PhpTestSuite> suites = new ArrayList<PhpTestSuite>();
        addSuites(new File((String) GlobalContext.zget("/config/root")), TESTS_DIR, suites);
        return suites;
    }

    private static void addSuites(File root, String path, List<PhpTestSuite> suites) throws InitializationError {
        File[] files = new File(root, path).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".phpt")) {
                suites.add(new PhpTestSuite(root, path));
                break;
            }
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addSuites(root, path + "/" + file.getName(), suites);
            }
        }
    }

    private PhpTestSuite(File root, String path) throws InitializationError {
        name = path;
        try {
            File artifacts = new File(root, ARTIFACTS_DIR + "/" + path);
            artifacts.mkdirs();
            manager.setBuildName("P8");
            manager.setPhptDirectory(new File(root, path).getPath());
            manager.setArtifactsDirectory(artifacts.getPath());
            manager.addTestsFromDirectory(new File(root, path));
        } catch (StopBuildDisasterException x) {
            throw new InitializationError(x);
        }
        tests = new ArrayList<PhptTest>(manager.getTests().values());
        tests.sort(Comparator.comparing(PhptTest::getFileName));
    }

    private Description describe(PhptTest test) {
        return Description.createSuiteDescription(test.getFileName() + "(" + name + ")");
    }

    @Override
    public Description getDescription() {
        Description description = Description.createSuiteDescription(name);
        for (PhptTest test : tests) {
            description.addChild(describe(test));
        }
        return description;
    }

    @Override
    public void run(RunNotifier notifier) {
        for (PhptTest test : tests) {
            Description description = describe(test);
            String result;
            try {
                manager.getExecutorFactory().setConfigurationOptions(test.getConfigurationOptions());
                result = test.runTest();
            } catch (StopBuildDisasterException x) {
                notifier.testAborted(description, x);
                continue;
            }
            if (result.startsWith("SKIP")) {
                notifier.fireTestIgnored(description);
                continue;
            }
            notifier.fireTestStarted(description);
            if (!result.startsWith("PASS")) {
                File diff = new File(manager.getArtifactsDirectory(), test.getFileBaseName() + ".diff");
                notifier.fireTestFailure(new Failure(description, new AssertionError(Messages.___2("PhpTestSuite.FAILED", result, diff))));
            }
            notifier.fireTestFinished(description);
        }
    }
}
