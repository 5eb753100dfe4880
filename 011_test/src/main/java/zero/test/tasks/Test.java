/*
 * Runs tests from a command-line task: reads the argument list from the global context, runs it
 * through TestSystem with a listener reporting to standard output, and stores an exit code back
 * into the context.
 */
package zero.test.tasks;

import java.util.List;
import java.util.logging.Logger;

import org.junit.internal.runners.InitializationError;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import zero.core.context.GlobalContext;
import zero.test.TestSystem;
import zero.test.listeners.CliRunListener;
import zero.util.ListFactory;

public class Test {

  private static final String CLASS_NAME = Test.class.getCanonicalName();

  private static final Logger _logger = Logger.getLogger(CLASS_NAME);




  public void onCliTask() throws IllegalAccessException,
                                         InstantiationException,
                                         ClassNotFoundException,
                                         InitializationError {

    // The unchecked cast assumes the value stored under this key is a list of strings.
    List<String> args = (List<String>)GlobalContext.zget("/event/args");

    List<RunListener> listeners = ListFactory.create(new RunListener[] { new CliRunListener(System.out) });
    Result result = new TestSystem().run(args, listeners);
    // A failed or erroneous test gives 1, a fully passing run gives 0.
    int rc = result.wasSuccessful() ? 0 : 1;
    GlobalContext.zput("/config/exitCode", rc);
  }

}
