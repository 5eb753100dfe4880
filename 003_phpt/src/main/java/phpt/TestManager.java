package phpt;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import phpt.strategy.P8Strategy;
import phpt.strategy.PhpStrategy;
import phpt.strategy.TestStrategy;
import phpt.strategy.ZeroStrategy;
import phpt.zero.ServerController;

/**
 * Test manager class.
 */
public final class TestManager {
  /**
   * The configuration string to show the build
   */
  private String currentConfiguration = new String ();
  
  /**
   * Process executor factory.
   */
  private ExecutorFactory executorFactory = new ExecutorFactory ();
  
  /**
   * Artifacts directory.
   */
  private String artifactsDirectory = null;
  
  /**
   * Flag to ignore exceptions.
   */
  private boolean ignoreExceptions = false;
  
  /**
   * PHPT directory.
   */
  private String phptDirectory = null;
  
  /**
   * Build type.
   */
  private BuildType buildType = BuildType.OneP8;
  
  /**
   * Build name.
   */
  private String buildName = null;
  
  /**
   * Configuration file
   */
  private String configurationFile;
  
  /**
   * Debug mode.
   */
  private boolean debug = false;
  
  /**
   * Script executor instances.
   */
  private HashMap<Long,ScriptExecutor> runtimeInstances;
  
  /**
   * Success
   */
  private volatile boolean success = true;
  
  /**
   * Recursive mode.
   */
  private boolean recurse = false;
  
  /**
   * Stop build;
   */
  private volatile boolean stopBuild = false;
  
  /**
   * The server controller.
   */
  private ServerController serverController = null;
  
  /**
   * Test path
   */
  private SearchPath searchPath = new SearchPath (this);
  
  /**
   * Thread tracker.
   */
  private ThreadTracker threadTracker = new ThreadTracker (this);
  
  /**
   * Associated test strategy.
   */
  private TestStrategy testStrategy = null;
  
  /**
   * Run mandatory tests flag
   */
  private boolean runMandatoryTests = true;
  
  /**
   * Run queued tests flag
   */
  private boolean runQueuedTests = false;
  
  /**
   * Default test suite.
   */
  private static final String DEFAULT_TESTSUITE = "default";
  
  /**
   * The relative path.
   */
  private final static String DEFAULT_RELATIVE_PATH = new String ();
  
  /**
   * Default configuration
   */
  private final static String DEFAULT_CONFIGURATION_KEY = new String ();
  
  /**
   * Hash map of test suites.
   */
  private Map<String,TestSuite> testSuites = new LinkedHashMap<String,TestSuite> ();
  
  /**
   * Hash map of test names.
   */
  private Map<String,PhptTest> tests = new LinkedHashMap<String,PhptTest> ();
  
  /**
   * Test suites pending run.
   */
  private Map<String,TestSuite> pendingTestSuites = new LinkedHashMap<String,TestSuite> ();
  
  /**
   * Constructor for the object.
   */
  public TestManager ()
  {
    // Picks the default strategy from the initial build type, so buildType must be initialised
    // before this call.
    setBuildName (buildType.toString ());
    runtimeInstances = new HashMap<Long,ScriptExecutor> ();
  }
  
  /**
   * Get the current configuration line of options.
   * @return String of options
   */
  public String getCurrentConfiguration ()
  {
    return (currentConfiguration);
  }
  
  /**
   * Set the current configuration line of options.
   * @param configuration String of options
   */
  public void setCurrentConfiguration (String configuration)
  {
    currentConfiguration = configuration;
  }
  
  /**
   * Get the server controller.
   * @return Server controller
   */
  public ServerController getServerController ()
  {
    return (serverController);
  }
  
  /**
   * Set the server controller.
   * @param serverController Server controller
   */
  public void setServerController (ServerController serverController)
  {
    this.serverController = serverController;
  }
  
  /**
   * Get the thread tracker.
   * @return Thread tracker
   */
  public ThreadTracker getThreadTracker ()
  {
    return (threadTracker);
  }
  
  /**
   * Get the stop build flag.
   * @return Flag
   */
  public boolean getStopBuild ()
  {
    return (stopBuild);
  }
  
  /**
   * Set the stop build flag.
   */
  public void stopBuild ()
  {
    // success is written before the volatile stopBuild, so a thread that sees stopBuild true also
    // sees success false.
    setSuccess (false);
    stopBuild = true;
  }
  
  /**
   * Get the map of test suites.
   * @return test suites
   */
  public Map<String,TestSuite> getSuites ()
  {
    return (testSuites);
  }
  
  /**
   * Get the map of pending test suites.
   * @return test suites
   */
  public Map<String,TestSuite> getPendingSuites ()
  {
    return (pendingTestSuites);
  }
  
  /**
   * Check if all the tests have passed.
   * @return Buildable flag
   */
  public boolean isSuccess ()
  {
    return (success);
  }
 /**
  * Set the buildable flag.
  * @param success Successful flag.
  */
  public void setSuccess (boolean success)
  {
    this.success = success;
  }
  
  /**
   * Check if exceptions should be ignored.
   * @return Flag
   */
  public boolean isIgnoreExceptions ()
  {
    return (ignoreExceptions);
  }
  
  /**
   * Set the ignore exceptions flag.
   * @param ignoreExceptions Flag
   */
  public void setIgnoreExceptions (boolean ignoreExceptions)
  {
    this.ignoreExceptions = ignoreExceptions;
  }
  
  /**
   * Get the executor factory.
   * @return Factory
   */
  public ExecutorFactory getExecutorFactory ()
  {
    return (executorFactory);
  }
  
  /**
   * Get the configuration file
   * @return Configuration file
   */
  public String getConfigurationFile ()
  {
    return (configurationFile);
  }
  /**
   * Set the configuration file.
   * @param configurationFile configuration file.
   */
  public void setConfigurationFile (String configurationFile)
  {
    this.configurationFile = configurationFile;
  }
  
  /**
   * Get the build name.
   * @return Build name
   */
  public String getBuildName ()
  {
    return (buildName);
  }
  
  /**
   * Set the build name, build type and matching test strategy.
   * @param buildName Build name
   */
  public void setBuildName (String buildName)
  {
    this.buildName = buildName;
    // A build type matching none of the branches below keeps the previous strategy, which is null
    // on first use.
    buildType = BuildType.getBuildType (buildName);
    if(buildType == BuildType.PHP) {
      testStrategy = new PhpStrategy(this);
    }
    else if(buildType == BuildType.Zero){
      testStrategy = new ZeroStrategy(this);
    }
    else if(buildType == BuildType.P8){
      testStrategy = new P8Strategy(this);
    }
    else if(buildType == BuildType.OneP8){
      // OneP8 uses the same strategy as P8.
      testStrategy = new P8Strategy(this);
    }
  }
  
  /**
   * Get the test strategy.
   * @return test strategy
   */
  public TestStrategy getTestStrategy() {
    return (testStrategy);
  }
  
  /**
   * Get the build type.
   * @return Build type
   */
  public BuildType getBuildType ()
  {
    return (buildType);
  }

  /**
   * Are we in debug mode?
   * @return Yes/no
   */
  public boolean isDebug ()
  {
    return (debug);
  }
  
  /**
   * Set the debug mode.
   * @param debug Yes/no
   */
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }
  
  /**
   * Get the default output file name.
   * @return Name
   */
  public String getOutputFileName ()
  {
    // Creates the default suite if it does not exist yet.
    return (getDefaultTestSuite ().getOutputFileName ());
  }
  
  /**
   * Set the default output file name.
   * @param outputFileName Name of output file
   */
  public void setOutputFileName (String outputFileName)
  {
    getDefaultTestSuite ().setOutputFileName (outputFileName);
  }
  
  /**
   * Get a test.
   * @param phptFileName Name of PHPT file.
   * @return PHPT test
   */
  public PhptTest getTest (String phptFileName)
  {
    return (tests.get (phptFileName));
  }
  
  /**
   * Get the PHPT directory.
   * @return PHPT directory
   */
  public String getPhptDirectory ()
  {
    return (phptDirectory);
  }
  
  /**
   * Set the PHPT directory.
   * @param phptDirectory PHPT directory
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void setPhptDirectory (String phptDirectory) throws StopBuildDisasterException
  {
    try
    {
      File directory = new File (phptDirectory);
      if (!directory.isDirectory ())
      {
        System.err.println ("Path is not a valid directory: " + phptDirectory);
        // Not caught below, since only IOException is; the message is the bad path.
        throw new StopBuildDisasterException (phptDirectory);
      }
      // Canonical and ending in a separator, so SearchPath can append relative names; the search
      // path is then reloaded from this directory.
      this.phptDirectory = directory.getCanonicalPath () + File.separator;
    }
    catch (IOException exception)
    {
      System.err.println ("Exception setting PHPT directory [" + phptDirectory + "] " + exception);
      exception.printStackTrace ();
      throw new StopBuildDisasterException (exception);
    }
    // Set the search-path
    searchPath.setTestDirectory (this.phptDirectory);
  }

  /**
   * Get the test path.
   * @return Test path
   */
  public SearchPath getSearchPath ()
  {
    return (searchPath);
  }
  
  /**
   * Set the test path.
   * @param testPath Test path
   */
  public void setSearchPath (SearchPath testPath)
  {
    searchPath = testPath;
  }
  
  /**
   * Get the artifacts directory.
   * @return Artifacts directory
   */
  public String getArtifactsDirectory ()
  {
    return (artifactsDirectory);
  }
  
  /**
   * Set the artifacts directory.
   * @param artifactsDirectory Artifacts directory
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void setArtifactsDirectory (String artifactsDirectory) throws StopBuildDisasterException
  {
    try
    {
      File directory = new File (artifactsDirectory);
      if (!directory.isDirectory ())
      {
        System.err.println ("Path is not a valid directory: " + artifactsDirectory);
        throw new StopBuildDisasterException (artifactsDirectory);
      }
      // Stored canonical with a trailing separator so file names can be appended.
      this.artifactsDirectory = directory.getCanonicalPath () + File.separator;
    }
    catch (IOException exception)
    {
      System.err.println ("Exception setting artifacts directory [" + artifactsDirectory + "] " + exception);
      exception.printStackTrace ();
      throw new StopBuildDisasterException (exception);
    }
  }
  
  /**
   * Get the recurse flag.
   * @return Recurse flag
   */
  public boolean isRecurse ()
  {
    return (recurse);
  }
  
  /**
   * Set the recurse flag.
   * @param recurse Yes/No
   */
  public void setRecurse (boolean recurse)
  {
    this.recurse = recurse;
  }
  
  /**
   * Get a list of tests to perform.
   * @return test map
   */
  public Map<String,PhptTest> getTests ()
  {
    return (tests);
  }
  
  /**
   * Get the default test suite.
   * @return default test object
   */
  public TestSuite getDefaultTestSuite ()
  {
    // Created lazily on first use and kept under the "default" key.
    TestSuite defaultTestSuite = testSuites.get (DEFAULT_TESTSUITE);
    if (defaultTestSuite == null)
    {
      defaultTestSuite = new TestSuite (this);
      testSuites.put (DEFAULT_TESTSUITE,defaultTestSuite);
    }
    return (defaultTestSuite);
  }
  
  /**
   * Add a test to the default queue.
   * @param phptFileName PHPT filename
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void addTestToDefault (String phptFileName) throws StopBuildDisasterException
  {
    getDefaultTestSuite ().addTest (phptFileName);
  }
  
  /**
   * Add test to test list. If not present, create the object.
   * @param phptFileName PHPT filename
   * @return Test
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public PhptTest addTest (String phptFileName) throws StopBuildDisasterException
  {
    // One PhptTest per file name, shared by every suite that adds it.
    if (!tests.containsKey (phptFileName))
    {
      tests.put (phptFileName,new PhptTest (phptFileName,this));
    }
    return (tests.get (phptFileName));
  }
  
  /**
   * Add a test suite to the list.
   * @param suiteFileName Filename of suite definition
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void addTestSuite (String suiteFileName) throws StopBuildDisasterException
  {
    File file = new File (suiteFileName);
    if (file.isDirectory ())
    {
      addSuitesFromDirectory (file);
      return;
    }
    // Keyed by the given file name; adding the same name again replaces the suite.
    testSuites.put (suiteFileName,new TestSuite (suiteFileName,this));
  }
  
  /**
   * Add suites from a directory.
   * @param directory Directory to add
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void addSuitesFromDirectory (File directory) throws StopBuildDisasterException
  {
    // File.list returns null for an unreadable directory, hence the check; subdirectories are
    // scanned only in recurse mode.
    String [] fileNameList = directory.list (new FileFilter (".+?\\.suite"));
    if (fileNameList != null)
    {
      for (int index = 0;index < fileNameList.length;index++)
      {
        // Suite keys include the directory path, so suites in different directories get distinct
        // keys.
        String suiteFileName = directory.getPath () + File.separator + fileNameList [index];
        testSuites.put (suiteFileName,new TestSuite (suiteFileName,this));
      }
    }
    if (recurse)
    {
      File [] fileList = directory.listFiles ();
      if (fileList != null)
      {
        for (int index = 0;index < fileList.length;index++)
        {
          if (fileList [index].isDirectory ())
          {
            addSuitesFromDirectory (fileList [index]);
          }
        }
      }
    }
  }
  
  /**
   * Add tests from a directory.
   * @param directory Directory to scan.
   * @param relativePath Relative path
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  private void addTestsFromDirectory (File directory,String relativePath) throws StopBuildDisasterException
  {
    // A separator is appended only to a non-empty path, so top-level tests keep bare names like
    // "a.phpt" and nested ones become "sub" + separator + "a.phpt".
    if (relativePath.length () > 0 && !relativePath.endsWith (File.separator))
    {
      relativePath += File.separator;
    }
    String [] fileNameList = directory.list (new FileFilter (".+?\\.phpt"));
    if (fileNameList != null)
    {
      for (int index = 0;index < fileNameList.length;index++)
      {
        addTestToDefault (relativePath + fileNameList [index]);
      }
    }
    if (recurse)
    {
      File [] fileList = directory.listFiles ();
      if (fileList != null)
      {
        for (int index = 0;index < fileList.length;index++)
        {
          if (fileList [index].isDirectory ())
          {
            String currentFileName = fileList [index].getName ();
            // Each level extends the relative path by one directory name.
            addTestsFromDirectory (fileList [index],relativePath + currentFileName);
          }
        }
      }
    }
  }
  
  /**
   * Add tests from a directory.
   * @param directory Directory to scan.
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void addTestsFromDirectory (File directory) throws StopBuildDisasterException
  {
    // Top-level call; test names are relative to this directory.
    addTestsFromDirectory (directory,DEFAULT_RELATIVE_PATH);
  }
  
  /**
   * Run all the loaded tests.
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void runAllTests () throws StopBuildDisasterException
  {
    // Per-run state is reset so a second call starts clean.
    pendingTestSuites.clear ();
    success = true;
    int configurationIndex = 0;
    stopBuild = false;
    int threadCount = threadTracker.getThreadCount ();
    long startTime = System.currentTimeMillis ();
      
    System.out.println ("Running tests with " + threadCount + " thread(s)");
    // Checked before any configuration starts, as zero threads would run nothing.
    if(threadCount <= 0) {
      System.err.println ("Invalid number of threads: " + threadCount);
      throw (new StopBuildDisasterException ());
    }
    ArrayList<String> configurationList = new ArrayList<String>();
    // The default configuration always runs first and carries no options.
    configurationList.add(DEFAULT_CONFIGURATION_KEY);
    Map<String,String[]> configurations = new HashMap<String,String[]>();
    configurations.put (DEFAULT_CONFIGURATION_KEY,new String[0]);
    
    // Collect the distinct configurations of the tests; the default one always runs
    for (PhptTest currentTest : tests.values())
    {
      // Distinct keys keep the order tests were added; each key takes its options from the first
      // test that has it.
      String configurationKey = currentTest.getConfigurationKey();
      if (!configurations.containsKey(configurationKey))
      {
        assert (configurationKey.length() > 0);
        configurationList.add(configurationKey);
        String[] configurationOptions = currentTest.getConfigurationOptions();
        configurations.put (configurationKey,configurationOptions);
      }
    }
    System.out.println ("Scan located " + configurations.size() + " configuration(s)");
    for (String currentConfiguration : configurationList)
    {
      setCurrentConfiguration (currentConfiguration);
      String[] configurationOptions = configurations.get (this.currentConfiguration);
      // Options go to the executor factory before this configuration's threads are started.
      executorFactory.setConfigurationOptions (configurationOptions);
      
      assert (configurationOptions != null) : "Configuration missing..?";
      
      // Checked before each configuration, so a stop prevents later configurations from starting.
      if (stopBuild)
      {
        break;
      }
    
      // Run the configuration partition of the tests
      configurationIndex ++;
      // For the second of three configurations this reads "(2/3) [key]".
      String statusText = "(" + configurationIndex + "/" + configurations.size() + ") [" + this.currentConfiguration + "]";
      System.out.println ("====================");
      System.out.println ("Testing configuration " + statusText);
      System.out.println ("====================");
      // Start server (if applicable).
      if (serverController != null)
      {
        // The server is restarted for each configuration with that configuration's options.
        serverController.startServerProcess (configurationOptions);
      }
      // Every suite is queued again, so each configuration runs all suites.
      for (String suiteName : testSuites.keySet())
      {
        TestSuite suite = testSuites.get(suiteName);
        pendingTestSuites.put (suiteName,suite);
      }
    
      // Run the test suites (if any).
      Thread [] testThreads = new Thread [threadCount];
      // Create a new thread.
      for (int index = 0;index < threadCount;index++)
      {
        testThreads [index] = new TestThread (this);
        if (testThreads [index] != null)
        {
          testThreads [index].start ();
        }
      }
    
      try
      {
        // All threads are joined before the server stops, so no test outlives it.
        for (int index = 0;index < threadCount;index++)
        {
          testThreads [index].join ();
        }
        assert (runtimeInstances.size() == 0);
        if (serverController != null)
        {
          serverController.stopServerProcess ();
        }
      }
      catch (InterruptedException exception)
      {
        System.err.println ("Thread was interrupted..?");
        exception.printStackTrace ();
        // An interrupt aborts the whole run without showing results.
        throw (new StopBuildDisasterException (exception));
      }
    }
    // Stop server (if applicable).
    if (serverController != null)
    {
      // Cleared after the run, so a later call runs without a server unless one is set again.
      serverController.stopServerProcess ();
      serverController = null;
    }
    assert (pendingTestSuites != null);
    assert (threadCount > 0);
    assert (runtimeInstances != null);
    
    // End the timer and display results.
    long elapsedTime = System.currentTimeMillis () - startTime;
    // Elapsed time covers all configurations.
    displayTestResults (elapsedTime);
  }
  
  /**
   * Display the results for a test run.
   * @param elapsedTime Time in milliseconds.
   */
  public void displayTestResults (long elapsedTime)
  {
    int totalRun = 0;
    int totalPassed = 0;
    int totalFailed = 0;
    int totalSkipped = 0;
    for (TestSuite suite : testSuites.values ())
    {
      // Skip warnings go to standard output; the flush keeps them ahead of the error-stream
      // summary when both share a console.
      List<String> skippedTests = suite.getSkipList ();
      if (skippedTests.size () > 0)
      {
        System.out.println ("====================");
        System.out.println ("WARNING: " + skippedTests.size () + " test(s) skipped from: " + suite.getFileName ());
        System.out.println ("====================");
        for (String skippedTest : skippedTests)
        {
          System.out.println ("  " + skippedTest);
        }
      }
    }
    System.out.flush ();
    for (TestSuite suite : testSuites.values ())
    {
      totalRun += suite.getTotalRun ();
      totalPassed += suite.getTotalPassed ();
      totalFailed += suite.getTotalFailed ();
      totalSkipped += suite.getTotalSkipped ();
    }
    // The failure list is shown only when the run was marked unsuccessful.
    if (!success)
    {
      System.err.println ("====================");
      System.err.println ("Failed tests summary");
      System.err.println ("====================");
      for (TestSuite suite : testSuites.values ())
      {
        if (suite.getFailList().size() > 0)
        {
          // A suite without a file name gets no heading when it is the only suite.
          if (suite.getFileName() != null)
          {
            System.err.println ("Suite: " + suite.getFileName ());
          }
          else if(testSuites.size() > 1)
          {
            System.err.println ("Tests not in a suite! ");
          }
          for (String message : suite.getFailList())
          {
            System.err.println (message);
          }
        }
      }
    }
    System.err.flush ();
    DateFormat dateFormat = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    // At least one second, avoiding a zero divisor: 400 ms counts as 1 s.
    double elapsedTimeSeconds = Math.max (elapsedTime / 1000.0,1);
    Date date = new Date ();
    int threadCount = threadTracker.getThreadCount ();
    // totalRun / threadCount is integer division first: 10 tests, 4 threads and 2 s give 10/4 = 2,
    // then 1.0.
    double perThreadAverage = totalRun / threadCount / elapsedTimeSeconds;
    System.err.println ("====================");
    System.err.println ("SUMMARY: " + dateFormat.format (date));
    System.err.println ("PASS: " + totalPassed);
    System.err.println ("FAIL: " + totalFailed);
    System.err.println ("SKIP: " + totalSkipped);
    System.err.println ("TOTAL: " + totalRun);
    System.err.println ("ELAPSED: " + (int) (elapsedTimeSeconds) + " secs");
    System.err.println ("THREADS: " + threadCount);
    System.err.println ("PROCESSORS: " + availableProcessors);
    System.err.println ("SPEED: " + (int) (perThreadAverage) + " tests/sec/thread");
    // Based on the success flag, not on totalFailed.
    System.err.println ("RESULT: " + ((success) ? "PUKKA" : "BAD JUJU"));
    if (stopBuild)
    {
      System.err.println ("STOP: Tests stopped due to fatal exception");
    }
    System.err.println ("====================");
    System.err.flush ();
  }
  
  /**
   * Should run mandatory tests.
   * @return Flag
   */
  boolean isRunMandatoryTests ()
  {
    return runMandatoryTests;
  }

  void setRunMandatoryTests (boolean run)
  {
    runMandatoryTests = run;
  }
  
  boolean isRunQueuedTests ()
  {
    return runQueuedTests;
  }

  void setRunQueuedTests (boolean run)
  {
    runQueuedTests = run;
  }
}
