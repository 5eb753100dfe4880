package phpt;

import java.util.Iterator;
import java.util.Map;

// Executable class for running a bunch of tests in a thread
public final class TestThread extends Thread
{
	// Initial state
	private TestManager testManager;

	public TestThread (TestManager testManager)
	{
		this.testManager = testManager;
	}

	@Override
	public void run ()
	{
		// Get our thread ID as this doesn't change
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();

		// Get the factory
		ExecutorFactory executorFactory = testManager.getExecutorFactory ();

		// Get access to the set of available-for-running suites
		Map <String, TestSuite> pendingSuites = testManager.getPendingSuites ();
		TestSuite testSuite;

		// Get the current configuration thing
		String configuration = testManager.getCurrentConfiguration ();

		// Diagnostics
		if (testManager.isDebug ())
		{
			System.out.println ("Thread starting [" + threadId + "]");
		}

		testSuite = null;
		// The stop flag is checked only between suites. A suite already running is stopped through
		// the thread tracker instead.
		while (true)
		{
			// Check for a requirement to stop
			if (testManager.getStopBuild ())
			{
				System.out.println ("[" + threadId + "] Thread exiting as build stopped!");
				break;
			}

			// Choosing and removing under the map's lock means no two threads take the same suite.
			synchronized (pendingSuites)
			{
				// What suites can we choose from..?
				String suiteName = null;

				// See which set of suites are left in the map
				Iterator suiteIterator = pendingSuites.keySet ().iterator ();

				if (suiteIterator.hasNext ())
				{
					// Get a suite to work on
					String currentSuiteName = (String) suiteIterator.next ();
					suiteName = currentSuiteName;
				}

				// If there was no suite name, then we've run out of suites
				if (suiteName == null)
				{
					// Leaving here also releases the lock and ends this thread's loop.
					break;
				}

				assert (suiteName.length () > 0);

				// Get the suite to run
				testSuite = pendingSuites.get (suiteName);
				// Remove it
				pendingSuites.remove (suiteName);
			}

			// A suite with no tests for this configuration is still removed from the map but is
			// not run.
			try
			{
				// Now we can run the test
				assert (testSuite != null) : "No test suite for thread..?";

				// See if there are any tests to run for this available configuration
				if (testSuite.getNumberOfAvailableTests (configuration) > 0)
				{
					// Output where we are at
					System.out.println ("====================");
					System.out.println ("[" + threadId + "] Running suite: " + testSuite.getFileName ());
					System.out.println ("====================");

					// Run the tests in the suite
					testSuite.runSuite (configuration);
				}
			}
			catch (StopBuildDisasterException exception)
			{
				System.err.println ("Thread exception [" + threadId + "] " + exception);
				exception.printStackTrace ();
				// One failed suite stops the whole build, and this loop then exits at its next
				// stop check.
				testManager.stopBuild ();
			}
		}

		// Time to tidy up the threads runtime instance
		try
		{
			// Disposal runs on both the stopped path and the out-of-suites path.
			executorFactory.disposeRuntimeInstance ();
		}
		catch (StopBuildDisasterException exception)
		{
			System.err.println ("Exception disposing runtime [" + threadId + "] " + exception);
			exception.printStackTrace ();
			testManager.stopBuild ();
		}

		// Diagnostics
		if (testManager.isDebug ())
		{
			System.out.println ("Thread finished [" + threadId + "]");
		}
	}
}
