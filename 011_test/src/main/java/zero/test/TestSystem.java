package zero.test;

import java.util.List;
import java.util.logging.Logger;

import org.junit.internal.runners.CompositeRunner;
import org.junit.internal.runners.InitializationError;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunListener;

import zero.core.context.GlobalContext;
import zero.test.filters.ClassListTestFilter;
import zero.test.filters.RegexTestFilter;
import zero.test.filters.TestFilter;
import zero.test.finders.DefaultTestFinder;
import zero.test.runners.PhpTestSuite;
import zero.test.tasks.Test;

/**
 * Run Java/Groovy Unit Tests and PHP Tests.
 */
public class TestSystem {
    /**
     * Configuration key for the list of regular expressions that match the
     * class names to run.
     */
    public static final String TEST_CLASSES_KEY = "/config/test/classes";

    private static final String CLASS_NAME = Test.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME);

    /**
     * Run all the unit tests.
     * 
     * @param classNames A list of class names to limit the search of tests to.
     * If empty we'll use the property from the configuration file.
     * @param listeners A list of listeners for JUnit.
     * @return Report of test results
     */
    public Result run(List<String> classNames, List<RunListener> listeners)
            throws IllegalAccessException, InstantiationException,
            ClassNotFoundException, InitializationError {
        // Java/Groovy classes and PHP suites are kept in separate requests so that each can be
        // filtered on its own.
        List<Class<?>> allClasses = new DefaultTestFinder().getClasses();

        Request javaBasedTargets = Request.classes("Java/Groovy Unit Tests",
                allClasses.toArray(new Class[0]));

        // Now get all the PHPT tests, gathered under a single composite runner
        final CompositeRunner allPhpSuites = new CompositeRunner("PHPT Tests");
        List<PhpTestSuite> phpSuiteList = PhpTestSuite.buildSuites();
        allPhpSuites.addAll(phpSuiteList);
        // Wraps the PHP composite in a Request so it can be filtered like the class-based request.
        Request phpBasedTargets = new Request() {
            @Override
            public Runner getRunner() {
                return allPhpSuites;
            }
        };

        // An explicit class list filters both Java/Groovy and PHP tests. Otherwise the regexes at
        // TEST_CLASSES_KEY filter only Java/Groovy tests, and every PHP suite runs.
        if (classNames.size() > 0) {
            // See if we filter based on classes
            TestFilter filter = new ClassListTestFilter(classNames);
            javaBasedTargets = javaBasedTargets.filterWith(filter);
            phpBasedTargets = phpBasedTargets.filterWith(filter);
        } else {
            // Unchecked cast: the configuration value is expected to be a list of pattern strings.
            List<String> patterns = (List) GlobalContext.zget(TEST_CLASSES_KEY);
            TestFilter filter = new RegexTestFilter(patterns);
            javaBasedTargets = javaBasedTargets.filterWith(filter);
        }

        // Get their "runner" objects.
        CompositeRunner compositeRunner = new CompositeRunner("Java/Groovy/PHP Unit Tests");
        // Java/Groovy tests are added first, so they run before the PHP tests.
        compositeRunner.add(javaBasedTargets.getRunner());
        compositeRunner.add(phpBasedTargets.getRunner());

        // Now make a request that runs them, in the order of the composite.
        Request compositeRequest = new Request() {
            @Override
            public Runner getRunner() {
                return compositeRunner;
            }
        };

        JUnitCore runtime = new JUnitCore();
        // Listeners are registered before run so that they receive every test event.
        for (RunListener listener : listeners) {
            runtime.addListener(listener);
        }
        Result result = runtime.run(compositeRequest);
        return result;
    }
}
