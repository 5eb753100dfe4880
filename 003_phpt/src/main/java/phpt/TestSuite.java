package phpt;

import java.util.ArrayList;
import java.util.List;

// Class to hold and manage a list of tests
public final class TestSuite
{
	// Suite file line prefixes
	private static final String QUEUED_TEST_SPECIFIER = "-";
	private static final String COMMENT_SPECIFIER = "#";

	// The file name this suite was read from, can be null
	private String fileName = null;

	// List of strings, which is a summary of the last test run
	private List<String> summaryList = new ArrayList<String> ();

	// Totals of the tests run in the suite
	private int totalRun = 0;
	private int totalPassed = 0;
	private int totalFailed = 0;
	private int totalSkipped = 0;

	// List of strings, which is a filenames of the last failed test run
	private List<String> failList = new ArrayList<String> ();

	// The test manager which owns this suite
	private TestManager testManager = null;

	// List of strings, which is a filenames of the last skipped test run
	private List<String> skipList = new ArrayList<String> ();

	// File name to write any test output to, can be null
	private String outputFileName = null;

	// List of strings, which is a filenames of the last passed test run
	private List<String> passList = new ArrayList<String> ();
	
	// Should the instance 'reset' after every test in this suite?
	private boolean resetInstanceAfterwards = false;

	// Test modifiers
	private static final String DEFAULT_MODIFIERS = "";
	private static final String SKIP_ON_ZERO = "NotZero";
	private static final String	SKIP_ON_P8 = "NotP8";
	private static final String	SKIP_ON_PHP = "NotPHP";
	private static final String	SYNCHRONISED = "Sync";
	private static final String	SKIP_PREFIX = "Not";

	// Values
	private List<PhptTest> tests = new ArrayList<PhptTest> ();

	// Initialised from a file
	public TestSuite (String fileName, TestManager testManager) throws StopBuildDisasterException
	{
		// Remember our manager
		this.testManager = testManager;
		this.fileName = fileName;
		// The output name is the suite file name plus ".out", so "suites/spl.txt" writes to
		// "suites/spl.txt.out". The default constructor leaves it null, and then runSuite writes
		// nothing.
		this.outputFileName = fileName + ".out";

		try
		{
			// Read the file
			String [] suiteContent = FileHandler.readFile (this.fileName);

			// Each line is a test
			for (int index = 0; index < suiteContent.length; index++)
			{
				// Trimming first means indented comment lines and lines of only spaces are skipped
				// as well.
				String currentLine = suiteContent [index].trim ();

				// Ignore blank lines and comments
				if (currentLine.length () > 0)
				{
					if (currentLine.startsWith (COMMENT_SPECIFIER) == false)
					{
						// The syntax of a queue test specifier is "- tests/SPLfile.phpt"
						if (currentLine.startsWith (QUEUED_TEST_SPECIFIER))
						{
							// Queued lines are dropped, not kept for later, when the manager is
							// not running queued tests.
							if (testManager.isRunQueuedTests ())
							{
								// Remove the leading '-'
								currentLine = currentLine.substring (QUEUED_TEST_SPECIFIER.length ());
								addTest (currentLine);
							}
						}
						else
						{
							// A 'mandatory' test, which is run by default
							if (testManager.isRunMandatoryTests ())
							{
								addTest (currentLine);
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Every failure is wrapped in one StopBuildDisasterException, including a bad modifier
			// raised by addTest.
			System.err.println ("Exception reading suite file: " + fileName);
			exception.printStackTrace ();

			// Consider this to be very serious..
			throw new StopBuildDisasterException (exception);
		}
	}

	// Default constructor
	public TestSuite (TestManager testManager)
	{
		this.fileName = null;
		this.testManager = testManager;
	}
	
	// Set and get the 'reset instance' option
	public void setResetInstanceAfterwards (boolean resetInstance)
	{
		this.resetInstanceAfterwards = resetInstance;
	}

	public boolean getResetInstanceAfterwards ()
	{
		return (this.resetInstanceAfterwards);
	}

	//  Add a test to the suite
	public void addTest (String phptFileName) throws StopBuildDisasterException
	{
		PhptTest instance = null;
		String modifiers = DEFAULT_MODIFIERS;

		// Are there any modifiers in the file name, which is of the form
		// tests/someTest.phpt (option1, option2 ..)
		int startIndex = phptFileName.lastIndexOf ("(");
		// The last '(' is used, and only if it is past the first character. "tests/a.phpt
		// (NotZero, 3)" gives modifiers "NotZero, 3" and name "tests/a.phpt". Without a ')' after
		// the '(' the whole line stays the name.
		if (startIndex > 0)
		{
			int endIndex = phptFileName.lastIndexOf (")");
			if (endIndex > startIndex)
			{
				modifiers = phptFileName.substring (startIndex + 1, endIndex);
				phptFileName = phptFileName.substring (0, startIndex).trim ();
				System.out.println ("Found modifiers [" + modifiers + "] for " + phptFileName);
			}
		}

		// Check to see if this platform should be excluded, such that a test can
		// have a "NotLinux" modifier in the suite file to make exclusions
		String [] platformNames = System.getProperty ("os.name").split (" ");
		// Only the first word of os.name is used, so "Windows 10" gives the skip modifier
		// "NotWindows".
		if (platformNames.length == 0)
		{
			throw new StopBuildDisasterException ("Oops, string splitting failed..!");
		}

		// Now change this to a test object
		instance = testManager.addTest (phptFileName);

		// Split the modifiers string
		int index;
		// With no modifiers this splits into one empty item, which the length check below skips.
		String [] modifierItems = modifiers.split (",");
		String skipPlatformName = SKIP_PREFIX + platformNames [0];
		for (index = 0; index < modifierItems.length; index++)
		{
			// Remove any surrounding whitespace from the strings
			String currentModifier = modifierItems [index].trim ();

			if (currentModifier.length () > 0)
			{
				// Handle some well known cases
				Character firstLetter = currentModifier.charAt (0);

				// Named modifiers match in any case and are tried before the generic "Not" prefix,
				// so "NotZero" never counts as a platform. The prefix check itself is case
				// sensitive, so "notLinux" falls through as an unknown modifier.
				if (currentModifier.equalsIgnoreCase (SKIP_ON_ZERO))
				{
					instance.setSkipOnZero (true);
				}
	 			else if (currentModifier.equalsIgnoreCase (SKIP_ON_P8))
				{
					instance.setSkipOnP8 (true);
				}
				else if (currentModifier.equalsIgnoreCase (SKIP_ON_PHP))
				{
					instance.setSkipOnPhp (true);
				}
				else if (currentModifier.equalsIgnoreCase (SYNCHRONISED))
				{
					instance.setSynchronised (true);
				}
				else if (currentModifier.startsWith (SKIP_PREFIX))
				{
					// A "Not" modifier for another platform is accepted and ignored.
					if (currentModifier.equalsIgnoreCase (skipPlatformName))
					{
						instance.setSkipOnPlatform (true);
					}
				}
				else
				{
					// If this is a number, then how many times to run the test?
					int iterations;
					try
					{
						// Counts must start with a digit. "-1" is reported as unknown and "0" as
						// not positive. "3x", or a value beyond int range, fails parsing.
						if (Character.isDigit (firstLetter))
						{
							// Convert to an integer
							iterations = Integer.parseInt (currentModifier);
							if (iterations > 0)
							{
								instance.setIterations (iterations);
							}
							else
							{
								System.err.println ("Test iterations must be positive: " + currentModifier);
								// This is not a NumberFormatException, so it passes the catch
								// below unchanged.
								throw new StopBuildDisasterException ();
							}
						}
						else
						{
							// We didn't understand this..!
							System.err.println ("Unknown test modifier: " + currentModifier);
							// Consider this to be very serious..
							throw new StopBuildDisasterException ();
						}
					}
					catch (NumberFormatException exception)
					{
						System.err.println ("Test iterations not valid: " + currentModifier);
						exception.printStackTrace ();
						throw new StopBuildDisasterException (exception);
					}
				}
			}
		}

		// Now that we have a test there, add it to the end of the list
		this.tests.add (instance);
	}

	// Accessor methods

	public int getTotalRun ()
	{
		return (totalRun);
	}

	public int getTotalPassed ()
	{
		return (totalPassed);
	}

	public int getTotalFailed ()
	{
		return (totalFailed);
	}

	public int getTotalSkipped ()
	{
		return (totalSkipped);
	}

	public String getFileName ()
	{
		return (fileName);
	}

	public List<String> getFailList ()
	{
		return (failList);
	}

	public List<String> getSkipList ()
	{
		return (skipList);
	}

	public List<String> getPassList ()
	{
		return (passList);
	}

	public List<String> getSummaryList ()
	{
		return (summaryList);
	}

	public String getOutputFileName ()
	{
		return (outputFileName);
	}

	public void setOutputFileName (String outputFileName)
	{
		this.outputFileName = outputFileName;
	}

	public TestManager getTestManager ()
	{
		return (testManager);
	}

	// Returns the number of tests this suite will run during an execution cycle
	public int getNumberOfTests ()
	{
		// Simple size method
		return (tests.size ());
	}

	public int getNumberOfAvailableTests (String configuration)
	{
		int availableTests = 0;

		for (PhptTest currentTest : tests)
		{
			String configurationKey = currentTest.getConfigurationKey ();
			if (configurationKey.equals (configuration))
			{
				availableTests++;
			}
		}

		return (availableTests);
}

	// Runs all the tests in the suite
	public void runSuite (String configuration) throws StopBuildDisasterException
	{
		// Get a tracker object
		Thread currentThread = Thread.currentThread ();
		long threadId = currentThread.getId ();
		ThreadTracker threadTracker = testManager.getThreadTracker ();

		// Go through them all
		for (PhptTest currentTest : tests)
		{
			// First check we can run this one
			String configurationKey = currentTest.getConfigurationKey ();
			// Tests for other configurations are skipped without being counted.
			if (configurationKey.equals (configuration) == false)
			{
				continue;
			}

			// Locking the test object keeps any other thread from running the same object at the
			// same time.
			synchronized (currentTest)
			{
				String result = "";

				// Track overall totals
				boolean addTestResults = false;

				// See if we should run synchronised, which is true if the test is on the php.net site, or
				// the 'Sync' option was in the suite file for this test
				String fileName = currentTest.getFileName ();

				// Only a test with no result yet adds to the totals. A rerun still goes into the
				// summary and into the pass, fail and skip lists.
				if (currentTest.getResult () == null)
				{
					totalRun++;
					addTestResults = true;
				}

				boolean synchroniseThreads = false;
				// Any file name containing "php.net" runs synchronised even without the Sync
				// modifier.
				if (fileName.indexOf ("php.net") >= 0 || currentTest.getSynchronised ())
				{
					synchroniseThreads = true;
				}

				// Check that we can proceed before starting, otherwise stop now
				boolean threadStopped = threadTracker.onStartTest (synchroniseThreads);
				// On refusal the tracker has not registered this thread, so leaving before the try
				// keeps onEndTest from running unpaired. The rest of the suite is not run.
				if (threadStopped == false)
				{
					// We failed to get this, so bail out now..
					break;
				}

				try
				{
					// If runTest throws, result stays empty and matches no outcome below. The
					// exception carries on after the finally block.
					result = currentTest.runTest ();
				}
				finally
				{
					// Say we are no longer running the test, whether it worked or not
					threadTracker.onEndTest ();

					// Diagnostics
					System.out.println ("[" + threadId + "] " + result);

					// Add to summary list for this suite
					summaryList.add (result);

					// matches needs the whole string, so these are prefix tests. A result with
					// none of the three prefixes counts only as run.
					if (result.matches ("FAIL.*"))
					{
						failList.add (result);
						if (addTestResults)
						{
							totalFailed++;
						}
					}
					if (result.matches ("SKIP.*"))
					{
						skipList.add (result);
						if (addTestResults)
						{
							totalSkipped++;
						}
					}
					if (result.matches ("PASS.*"))
					{
						passList.add (result);
						if (addTestResults)
						{
							totalPassed++;
						}
					}

					// Lastly, write out the test suite summary results, right after the test was run, so we save
					// the test log in case the machine crashes, but also so that we can save the results from
					// a previous run if evidence is needed
					String [] summary = summaryList.toArray (new String [0]);
					// The full summary so far is written after every test, so the file holds all
					// results up to the last one finished.
					if (outputFileName != null && summary.length > 0)
					{
						FileHandler.writeFile (outputFileName, summary);
					}

					// Do we need to do a VM cleanup after every test in this suite?
					ExecutorFactory executorFactory = testManager.getExecutorFactory ();
					// The reset happens only when the suite asks for it and the manager has a
					// factory.
					if (executorFactory != null && resetInstanceAfterwards)
					{
						executorFactory.resetRuntimeInstance ();
					}
				}
			}
		}
	}
}
