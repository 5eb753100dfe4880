package phpt;

import com.ibm.p8.sapi.utils.SAPIUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible for extracting the test configuration from the command line, this could be specified the file name of a PHP
 * test, the path to a suite of PHP tests or all of the tests in the directory hierarchy starting at this directory.
 *
 */
public final class PhptRun
{
   // Name of the test file (used if only a single test is being run).
   private String testFileName;

   // TestManager object that will be executing the test cases, storing the command line arguments.
   private TestManager testManager;
   
   // Name of the test suite file (where we should find the list of files to execute).
   private String suiteName;

   // The path to the directory root where the test cases are located - required for loading files.
   private String pathToTestFiles;

   // The name of the build being tested          
   private String buildName;
   
   // The name of the configuration file to use an alternative ini setting.
   private String configurationFile;

   // The name of the artifacts directory where build artefacts are kept
   private String artifactsDirectory;

   // The command line arguments as passed to this application
   private String[] commandLine;

   // The exit code used when the build should fail
   public static final int FAIL_BUILD_EXIT_CODE = 2;


   /**
    * Constructor for the class. This creates the TestManager that will run the tests.
    */
   public PhptRun()
   {
      testFileName = null;

      // Empty rather than null until configureTestRunner stores the real arguments.
      commandLine = new String[0];
      testManager = new TestManager();
      suiteName = null;
      pathToTestFiles = null;
      buildName = null;
      configurationFile = null;
      artifactsDirectory = null; 
   }

   // Getter methods
   /**
    * Getter method for the TestManager that will be executing the test cases.
    * @return The TestManager or specialised sub-class containing the test cases.
    */
   public TestManager getTestManager()
   {
      return testManager;
   }

   /**
    * Setter method for the TestManager.
    * @param testManager The TestManager or specialised sub-class containing the test cases.
    */
   public void setTestManager(TestManager testManager)
   {
      this.testManager = testManager;
   }

   /**
    * Find any files with a '.phpt' extension in the specified test directory.
    * @param testDirectory - File path to search for PHPT files.
    * @return A <code>String[]</code> of file names for all discovered PHPT files.
    */
   public String[] getPhptFileNames(String testDirectory)
   {
      // Use the test directory as the base for our test files.
      File file = new File(testDirectory);

      // Create an instance of our FileFilter.
      final FileFilter phptFileFilter = new FileFilter(".+?\\.phpt");

      // Get all of the files in our test directory which match the filter pattern.
      String[] phptFileNames = file.list(phptFileFilter);

      // File.list returns null when testDirectory is not a directory or cannot be read. The names
      // are relative to that directory, not full paths.
      return phptFileNames;
   }

   /**
    * Process any arguments from the command line in order to configure the engine.
    * @param commandLine The command line arguments to this program.
    * @return Whether specific tests or suites were given.
    * @throws StopBuildDisasterException If there is a problem reading the configuration file.
    */
   public boolean configureTestRunner(final String[] commandLine) throws StopBuildDisasterException
   {
      // Remember this for later.
      boolean testsSpecified = false;

      // Store the command line for later.
      this.commandLine = commandLine;

      // Configure the console output.
      ConsoleUtility.configureConsole();

      // Find a configuration file with the default arguments.
      String configurationFile = SAPIUtils.locateConfigurationFile(new String[] {});
      // This local shadows the configurationFile field and is only printed. -c sets the field,
      // which runTests uses.
      System.out.println("Located configuration file [" + configurationFile + "]");

      // Look for and process all possible parameters 
      int index = 0;
      
      // Keep reading the command line arguments.
      while(index < commandLine.length)
      {
         // Provide support for the various ways the user can get help.
         if(commandLine[index].equals("-help") || commandLine[index].equals("-h") || commandLine[index].equals("?"))
         {
            // We have a request for the usage information.
            usage();
         }
         else if (commandLine[index].equals("-a")) 
         {
            // If this is an artifacts directory argument, then configure this directory.
            artifactsDirectory = commandLine[index+1];
            // Every option that takes a value reads commandLine[index+1], so a missing value
            // throws ArrayIndexOutOfBoundsException out of this method.
            index+=2;
         }
         else if (commandLine[index].equals("-b")) 
         {
            // If this is a build argument, read the next argument for the build name.
            buildName = commandLine[index+1];
            index+=2;
         }         
         else if(commandLine[index].equals("-c"))
         {
            // Read the next argument for the INI file name.
            this.configurationFile = commandLine[index+1];
            index+=2;
         }
         else if (commandLine[index].equals("-conf"))
         {
            // We need to read a list of the test options from a file. Get the name of the file.
            String configFileName = commandLine[index+1];

            // Process any options found in the configuration file.
            processConfigurationFile(configFileName);

            // The file is processed at this point in the argument order, so options before -conf
            // are overwritten by the file and options after it override the file.
            // processConfigurationFile validates, so -b, -p and -a must come before -conf or from
            // the file, or usage ends the process.
            index+=2;
         }
         else if(commandLine[index].equals("-d"))
         {
            // Switch on the debugging messages when running the scripts.
            testManager.setDebug(true);
            index++;
         }
         else if(commandLine[index].equals("-f"))
         {
            // Set the name of the test file to run.
            testFileName = commandLine[index+1];
            index+=2;
            // Only -f and -s count as specifying tests. Suites or files added by a -conf file do
            // not, so runTests still adds the whole test directory.
            testsSpecified = true;
         }
         else if(commandLine[index].equals("-i"))
         {
            // Set the options to decide whether to ignore any exceptions.
            boolean ignoreExceptions = new Boolean(commandLine[index+1]).booleanValue();
            // new Boolean(String) is true only for "true" in any letter case, and any other text
            // gives false. -m and -q are parsed the same way.
            testManager.setIgnoreExceptions(ignoreExceptions);
            index+=2;
         }
         else if(commandLine[index].equals("-m"))
         {
            // Set the options to decide whether to run any mandatory (non-queued tests).
            boolean runMandatoryTests = new Boolean(commandLine[index+1]).booleanValue();
            testManager.setRunMandatoryTests(runMandatoryTests);
            index+=2;
         }
         else if(commandLine[index].equals("-o"))
         {
            // The next command line argument is the name of the file to store the test results.
            testManager.setOutputFileName(commandLine[index+1]);
            index+=2;
         }
         else if(commandLine[index].equals("-p"))
         {
            // The next command line argument is the name of the path to our test files.
            pathToTestFiles = commandLine[index+1];
            index+=2;
         }
         else if(commandLine[index].equals("-q"))
         {
            // Set the options to decide whether to run queued tests.
            boolean runQueuedTests = new Boolean(commandLine[index+1]).booleanValue();
            testManager.setRunQueuedTests(runQueuedTests);
            index+=2;
         }
         else if(commandLine[index].equals("-r"))
         {
            // Set an option to decide whether to recurse subdirectories or not.
            testManager.setRecurse(true);
            index++;
         }
         else if(commandLine[index].equals("-s"))
         {
            // If this is a suite argument then read the next argument for the suite name.
            suiteName = commandLine[index+1];
            index+=2;
            testsSpecified = true;
         }
         else if(commandLine[index].equals("-t"))
         {
            // Set the number of threads to use to run tests, use the next argument to set this.
            int threadCount = new Integer(commandLine[index+1]).intValue();

            // Set the thread count on the ThreadTracker that manages the running tests.
            ThreadTracker threadTracker = testManager.getThreadTracker();
            // new Integer throws NumberFormatException on a non-numeric count, and that exception
            // leaves this method.
            threadTracker.setThreadCount(threadCount);
            index+=2;
         }
         else
         {
            // Unknown command line argument.
            System.out.println("Command line argument " + commandLine[index] + " is not valid");
            // usage exits the process, so an unknown argument never loops here without index
            // advancing.
            usage();
         }
      }

      // Make sure that we have a valid set of arguments and print out any necessary usage information.
      validateArguments();

      // Return the flag indicating whether any specific files/directories were specified for testing.
      return testsSpecified;
   }

   /**
    * Process the contents of a test configuration file, looking for the name of the test options.
    * @param configFileName - The name of the file containing the test configuration.
    * @throws StopBuildDisasterException If the configuration file couldn't be processed.
    */
   public void processConfigurationFile(String configFileName) throws StopBuildDisasterException
   {
      try
      {
         // The command line defines the name of a test configuration file, read the contents.
         String[] fileContents = FileHandler.readFile(configFileName);

         // If we have some file contents then get any configuration data.
         for(int index=0; index < fileContents.length; index++)
         {
            // Ignore all lines from the configuration file starting with '#', these are comments.
            if(!fileContents[index].startsWith("#"))
            {
               // Each keyword must be the whole line, and its value is the next line. That value
               // line is not skipped, so a value equal to a keyword is read as one too. A keyword
               // on the last line throws, and the catch turns that into an exit.
               if(fileContents[index].equals("TEST_SUITE_NAME"))
               {
                  // The next line is the name of the default test suite.
                  testManager.addTestSuite(fileContents[index+1]);
               }
               else if(fileContents[index].equals("PHPT_FILE_NAME"))
               {
                  // If we have a test file name to execute. Add this to the list of default tests.
                  testManager.addTestToDefault(fileContents[index+1]);
               }
               else if(fileContents[index].equals("TESTS_DIRECTORY"))
               {
                  // The test directory for the extension to test the build with.
                  pathToTestFiles = fileContents[index+1];
               }
               else if(fileContents[index].equals("ARTIFACTS_DIRECTORY"))
               {
                  // The directory where the test artifacts will be stored in
                  artifactsDirectory = fileContents[index+1];
               }
               else if(fileContents[index].equals("BUILD_NAME_AND_INI_FILE"))
               {
                  // The build name.
                  buildName = fileContents[index+1];
               }
               else if(fileContents[index].equals("OUTPUT_FILE_NAME"))
               {
                  // The name of the file to store the test results inside.
                  testManager.setOutputFileName(fileContents[index+1]);
               }
               else if(fileContents[index].equals("DEBUG"))
               {
                  // Enable debugging of the script being run.
                  testManager.setDebug(true);
               }
            }
         }

         // Check the parameters just read make sense.
         validateArguments();
      }
      catch (Exception e)
      {
         // Every failure here, including one from validateArguments, exits with
         // FAIL_BUILD_EXIT_CODE instead of propagating StopBuildDisasterException.
         System.err.println("Exception reading configuration file! " + e);
         e.printStackTrace();
         System.exit(FAIL_BUILD_EXIT_CODE);
      }
   }

   /**
    * Print out usage information.
    */
   public void usage()
   {
      // Always ends the process with status 1 after printing, so no caller continues past a call
      // to it.
      System.out.println("-conf configurationFileName (fully qualified)\n" +
                         "-a <path> path to output directory where test artifacts will be written\n" +
                         "-b <build name> Either P8, oneP8  or fully qualified PHP.net build path\n" +
                         "-c <INI file name> Where to find INI file - php.net only - fully qualified\n" +
                         "-d Switches on debug statements when executing scripts\n" +               
                         "-f < file name> Single PHPT file to test\n" +
                         "-i <true/false> Ignore exceptions and keep running the tests!\n" +
                         "-m <true/false> Run mandatory (non-queued) tests. Defaults to true. \n" +
                         "-o <output file name> Where to write summary output - fully qualified\n" +
                         "-p <path to test files> Path name of PHPT files\n" +
                         "-q <true/false> Run queued tests tests. Defaults to false. \n" +
                         "-r Recursively search for suites in file system\n" +
                         "-s <suite name> Suite file name or directory to search\n" +
                         "-t <threads> Specifies the number of threads to run the tests\n" + 
                         "-help, -h, ? prints this message\n");

      // Once we have output the usage, stop processing the command line.
      System.exit(1);
   }

   /**
    * Make sure that the arguments imply something sensible.
    * @throws StopBuildDisasterException If the test file path could not be resolved.
    */
   public void validateArguments() throws StopBuildDisasterException
   {
         // Each missing required value calls usage, which exits, so only the first message is
         // printed. On return buildName, pathToTestFiles and artifactsDirectory are all non-null.
         try {

            // Make sure that we have enough information to do anything sensible.
            if(buildName == null)
            {
               // If we don't have a build name then show the usage for the correct arguments.
               System.err.println("Build file name must be specified!");
               usage();
            }
            
            if(pathToTestFiles == null)
            {
               // If we don't have a path to the test directories argument then show the usage for the correct arguments.
               System.err.println("Must specify a directory path for the PHPT files!");
               usage();
            }

            if(artifactsDirectory == null)
            {
               // If we don't have an artifacts directory argument then show the usage for the correct arguments.
               System.err.println("No directory specified for the build artifacts!");
               usage();
            }         

            if (testFileName != null)
            {
               // If we have been passed an absolute path to the PHPT file, make it relative to the test directory.
               File testFile = new File(testFileName);
               if (testFile.isAbsolute())
               {
                  String canonicalPath = testFile.getCanonicalPath();
                  // getCanonicalPath resolves ".", ".." and links, but pathToTestFiles is compared
                  // as given. Example: with /tests as the path, /tests/ext/a.phpt becomes
                  // /ext/a.phpt, keeping the leading separator. A file outside the path stays
                  // absolute.
                  if (canonicalPath.startsWith(pathToTestFiles))
                  {
                     testFileName = canonicalPath.substring(pathToTestFiles.length());
                  }
               }
            }
         }
         catch (IOException e)
         {
            System.err.println("Exception validating arguments! " + e);
            e.printStackTrace();
            throw new StopBuildDisasterException(e);
         }
   }

   /**
    * Setup and run the tests so that the final state of the test output is recorded.
    * @param args Command line arguments that might be provided to this program.
    * @throws StopBuildDisasterException If the command line could not be processed.
    */
   public void runTests(String args[]) throws StopBuildDisasterException
   {
      // Read and validate the command line arguments.
      boolean testsSpecified = configureTestRunner(args);

      // configureTestRunner runs outside this try, so its StopBuildDisasterException reaches the
      // caller. Failures from here on exit with FAIL_BUILD_EXIT_CODE.
      try
      {
         // Set the path to find the test files.
         testManager.setPhptDirectory(pathToTestFiles);

         // Record the artifacts directory    
         testManager.setArtifactsDirectory(artifactsDirectory);

         // Use the supplied build name.
         testManager.setBuildName(buildName);

         // If this is a PHP build with an INI file given, add it to the build name.
         if(testManager.getBuildType() == BuildType.PHP && configurationFile != null)
         {
            // Example: build /opt/php/bin/php with -c /etc/php.ini becomes "/opt/php/bin/php -c
            // /etc/php.ini". For other build types -c has no effect.
            testManager.setBuildName(buildName + " -c " + configurationFile);
         }

         // If no specific tests were given, use everything in the test directory.
         if(!testsSpecified)
         {
            // Add any tests found in the test directory.
            File directory = new File(pathToTestFiles);
            testManager.addTestsFromDirectory(directory);

            // Also look for any test suites that exist in this directory.
            testManager.addSuitesFromDirectory(directory);
         }

         // Add the listed suite.
         if(suiteName != null)
         {
            testManager.addTestSuite(suiteName);
         }

         // Add the passed in test file to the list of default tests.
         if (testFileName != null)
         {
            testManager.addTestToDefault(testFileName);
         }

         // Now we configured fully, lets execute everything.
         testManager.runAllTests();

         if (!testManager.isSuccess())
         {
            // Failed tests end the process with the same status as an exception, so either one
            // fails the build.
            System.exit(FAIL_BUILD_EXIT_CODE);
         }
      }
      catch(Exception exc)
      {
         // We were unable to execute the tests for some reason, let's get the stack trace
         exc.printStackTrace();
         System.exit(FAIL_BUILD_EXIT_CODE);
      }
   }

   /**
    * Entry point for the application runner.
    * @param args The command line parameters used to run this program.
    * @throws StopBuildDisasterException If the command line could not be processed.
    */
   public static void main(String[] args) throws StopBuildDisasterException
   {
      PhptRun phptRun = new PhptRun();

      // Run the test cases set from the command line arguments.
      phptRun.runTests(args);
   }
}
