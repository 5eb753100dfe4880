package phpt.zero;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import phpt.BuildType;
import phpt.ConsoleUtility;
import phpt.FileHandler;
import phpt.PhptRun;
import phpt.StopBuildDisasterException;
import phpt.TestManager;
import phpt.ThreadTracker;
import phpt.config.Commands;
import phpt.config.Installation;

/**
 * Class for containing the goal of running PHP tests against Project Zero.
 */
public final class ZeroTestRunner
{
   /** Command-line arguments to class. */
   private String[] commandLine = {};
   
   /** Test manager to run tests with. */
   private TestManager testManager = null;
   
   /** Web page to download Zero builds from. */
   private String downloadsPage = "http://builds.example/zips/zero.zips.latest/";

   /** The build of Zero to download. */
   private String zeroBuildToTest = null;
   
   /** The name of a suite to run. */
   private String suiteName = null;
   
   /** The path to the directory containing the test files. */
   private String pathToTestFiles = null;

   /** Name of a single file to test. */   
   private String testFileName = null;
      
   /** The installation directory that is in use. */
   private String installationDirectory = null;
   
   /** Build directory to use for extension libraries. */
   private String buildDirectory = null;

   /** Console separator for display. */
   private static final String DISPLAY_SEPARATOR = "====================";
   
   /**
    * Method to print a message about calling the mainline.
    */
   private static void usage()
   {
      // Prints to standard output even when called for a bad argument, and the exit below means no
      // caller continues past a call to this method.
      System.out.println(
      "-help, -h, ? prints this message\n" +
      "-b <path to build> Where to copy extension libraries from\n" +
      "-d Switches on debug statements when executing scripts\n" +
      "-f < file name> Single PHPT file to be run\n" +
      "-i <true/false> Ignore exceptions and keep running the tests!\n" +
      "-p <path to test files> Where to copy the PHPT files from\n" +
      "-r Recursively search for suites in file system\n" +
      "-s <suite name> Suite file name or directory to search\n" +
      "-t <threads> Specifies the number of threads to run the tests\n" +
      "-u <URL> Path to the Project Zero downloads page\n" +
      "-v <version> Version to test instead of using most recent\n" +
      "-z <path to install> Run the tests against existing Zero installation\n");
      
      // Status 1 marks a usage problem, apart from status 2, which runTests uses for failures
      // during the run.
      System.exit(1);
   }

   /**
    * Public method to validate the command-line arguments in use.
    */
   public void validateArguments() throws StopBuildDisasterException
   {
      try
      {
         // Option -p is required. Because usage exits the JVM, only the first missing requirement
         // is reported.
         if (this.pathToTestFiles == null)
         {
            System.err.println(
               "Must specify a directory for the PHPT files!");
         
            ZeroTestRunner.usage();
         }
         
         // Either -b (extensions to copy into a fresh install) or -z (an existing install) must be
         // given.
         if (this.buildDirectory == null && this.installationDirectory == null)
         {
            System.err.println(
               "No directory specified for copying extensions!");
         
            ZeroTestRunner.usage();
         }
         
         // These asserts only run when the JVM is started with assertions enabled.
         assert(this.commandLine != null);
         assert(this.downloadsPage.length() > 0);
         assert(this.testManager != null);
         
         if (this.testFileName != null)
         {
            File testFile = new File(this.testFileName);
            
            // Only absolute names are rewritten. A relative -f name is kept as given and taken as
            // relative to the test files directory.
            if (testFile.isAbsolute())
            {
               String canonicalPath = testFile.getCanonicalPath();
               
               // pathToTestFiles is canonical and ends with a separator, so the prefix match works
               // on whole path components.
               if (canonicalPath.startsWith(this.pathToTestFiles))
               {
                  int beginIndex = this.pathToTestFiles.length();
                  // Worked example: "/work/phpt/" with "/work/phpt/lang/a.phpt" gives
                  // "lang/a.phpt". An absolute file outside that directory is left unchanged.
                  this.testFileName = canonicalPath.substring(beginIndex);
               }
            }
         }
      }
      catch (IOException exception)
      {
         System.err.println(
            "Exception validating arguments! " + exception);
         
         exception.printStackTrace();
         
         throw new StopBuildDisasterException(exception);
      }
   }
   
   /**
    * Method to set the directory for the PHPT test files.
    * 
    * @param directory
    *   The new directory for the test files.
    */
   private void setTestFilesDirectory(String directory)
      throws StopBuildDisasterException
   {
      try
      {
         File directoryFile = new File(directory);
         
         if (directoryFile.isDirectory() == false)
         {
            System.err.println(
               "Test files directory does not exist! " + directory);
               
            throw new StopBuildDisasterException(directory);
         }
         
         // Canonicalising resolves ".." and symbolic links, which lets validateArguments compare
         // prefixes.
         directory = directoryFile.getCanonicalPath();
         // The trailing separator is required because file names are appended to this path
         // directly.
         this.pathToTestFiles = directory + File.separator;
         // configureTestRunner creates testManager before parsing options, so -p may appear at any
         // position.
         this.testManager.setPhptDirectory(this.pathToTestFiles);
      }
      catch (IOException exception)
      {
         System.err.println(
            "Exception setting test files directory [" + 
               directory + "] " + exception);
         
         exception.printStackTrace();
         
         throw new StopBuildDisasterException(exception);
      }
   }
   
   /**
    * Method to set the installation directory for Zero.
    * 
    * @param directory
    *   The new installation directory.
    */
   private void setInstallationDirectory(String directory)
      throws StopBuildDisasterException
   {
      // The existence check sits outside the try, so a missing directory is reported without a
      // stack trace.
      File directoryFile = new File(directory);
      
      if (directoryFile.isDirectory() == false)
      {
         System.err.println(
            "Installation directory does not exist! " + directory);
            
         throw new StopBuildDisasterException(directory);
      }
      
      try
      {
         directory = directoryFile.getCanonicalPath();
         // A trailing separator is kept so that sub-paths can be concatenated directly.
         this.installationDirectory = directory + File.separator;
         
         System.out.println("Configuring installation directory: " + 
            this.installationDirectory);
         
         // When -z is given, the server controller and artifacts directory are set here. runTests
         // then skips configureBuild because installationDirectory is no longer null.
         ServerController controller = 
            new ServerController(this.installationDirectory);
             
         this.testManager.setServerController(controller);
         
         String testDirectory = 
           this.installationDirectory + "zero.php.test/public/PHPT/";
            
         this.testManager.setArtifactsDirectory(testDirectory);
      }
      catch (IOException exception)
      {
         System.err.println(
            "Exception setting installation directory [" + 
               directory + "] " + exception);
         
         exception.printStackTrace();
         
         throw new StopBuildDisasterException(exception);
      }
   }

   /**
    * Method to set the build directory.
    * 
    * @param directory
    *   The new build directory.
    */
   private void setBuildDirectory(String directory)
      throws StopBuildDisasterException
   {
      try
      {
         File directoryFile = new File(directory);
         
         if (directoryFile.isDirectory() == false)
         {
            System.err.println(
               "Build directory does not exist! " + directory);
               
            throw new StopBuildDisasterException(directory);
         }
         
         directory = directoryFile.getCanonicalPath();
         // Stored with a trailing separator. copyTestExtensions resolves library paths beneath it.
         this.buildDirectory = directory + File.separator;
      }
      catch (IOException exception)
      {
         System.err.println(
            "Exception setting build directory [" + 
               directory + "] " + exception);
         
         exception.printStackTrace();
         
         throw new StopBuildDisasterException(exception);
      }
   }
   
   /**
    * Method to configure the arguments and initialize the test
    * manager as needed.
    *
    * @param commandLine
    *   Arguments from the command-line.
    * @return
    *   True if a suite or a test file was given on the command-line.
    */
   private boolean configureTestRunner(String[] commandLine)
      throws StopBuildDisasterException
   {
      boolean flag = false;
      String build = BuildType.Zero.toString();
      
      this.commandLine = commandLine;
      // A new manager is created before the loop because the option handlers below store their
      // settings on it.
      this.testManager = new TestManager();
      
      this.testManager.setBuildName(build);
      
      ConsoleUtility.configureConsole();
      
      int iCount = 0;
      
      // Options without a value advance by one. Options with a value read the following element
      // and advance by two.
      while (iCount < this.commandLine.length)
      {
         if (this.commandLine[iCount].equals("-help") ||
             this.commandLine[iCount].equals("-h") ||
             this.commandLine[iCount].equals("?"))
         {
            ZeroTestRunner.usage();
         }
         else if (this.commandLine[iCount].equals("-b"))
         {
            // The directory is validated as soon as the option is read, and it fails the run
            // before any other work starts.
            this.setBuildDirectory(this.commandLine[iCount + 1]);
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-d"))
         {
            this.testManager.setDebug(true);
            
            iCount++;
         }
         else if (this.commandLine[iCount].equals("-f"))
         {
            this.testFileName = this.commandLine[iCount + 1];
            
            iCount += 2;
            
            // Set for -f or -s. runTests then skips scanning the suite directory and also skips
            // packaging and publishing.
            flag = true;
         }
         else if (this.commandLine[iCount].equals("-i"))
         {
            // Boolean parsing gives true only for "true" in any letter case; every other value
            // gives false.
            boolean flagIgnore = new Boolean(this.commandLine[iCount + 1]);
            this.testManager.setIgnoreExceptions(flagIgnore);
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-o"))
         {
            this.testManager.setOutputFileName(this.commandLine[iCount + 1]);
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-p"))
         {
            this.setTestFilesDirectory(this.commandLine[iCount + 1]);
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-r"))
         {
            this.testManager.setRecurse(true);
            
            iCount++;
         }
         else if (this.commandLine[iCount].equals("-s"))
         {
            this.suiteName = this.commandLine[iCount + 1];
            
            iCount += 2;
            
            flag = true;
         }
         else if (this.commandLine[iCount].equals("-t"))
         {
            // The value must be a decimal integer, otherwise NumberFormatException propagates out
            // of this method.
            int threads = new Integer(this.commandLine[iCount + 1]);
            
            ThreadTracker tracker = this.testManager.getThreadTracker();
   
            tracker.setThreadCount(threads);
   
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-u"))
         {
            this.downloadsPage = this.commandLine[iCount + 1];
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-v"))
         {
            this.zeroBuildToTest = this.commandLine[iCount + 1];
            
            iCount += 2;
         }
         else if (this.commandLine[iCount].equals("-z"))
         {
            this.setInstallationDirectory(this.commandLine[iCount + 1]);
            
            iCount += 2;
         }
         else
         {
            System.out.println("Command line argument [" + 
               this.commandLine[iCount] + "] is not valid!");
            
            ZeroTestRunner.usage();
         }
      }
      
      // Validation runs after the whole command line is read, so the order of options does not
      // matter.
      this.validateArguments();

      return(flag);
   }

   /**
    * Method to determine the name of the command to use when running ANT.
    * 
    * @return
    *   Name of the command to use when running ANT.
    */
   public static String getAntRunCommand()
   {
      String command;
      String platformName = System.getProperty("os.name");

      // The os.name value on Windows begins with "Windows". Ant is started through its batch file
      // there.
      if (platformName.startsWith("Windows"))
      {
         command = "ant.bat";
      }
      else
      {
         command = "ant";
      }
      
      return(command);
   }
   
   /**
    * Internal method to copy the PHPT test files to Zero.
    */
   private void prepareTestDirectories()
      throws StopBuildDisasterException
   {
      String testDirectory =
         this.installationDirectory + "zero.php.test/public/PHPT/";
      
      System.out.println("Zero public directory for PHPT files: " +
         testDirectory);
      
      try
      {
         String command = ZeroTestRunner.getAntRunCommand();
            
         command += " -buildfile " + this.pathToTestFiles + "build-copy.xml " +
            "build-copy-tests" + " -Dsource.dir=" + this.pathToTestFiles +
            " -Ddestination.dir=" + testDirectory;
   
         // Worked example: "C:\phpt\" becomes "C:/phpt/", so a Windows path reaches ant with
         // forward slashes only.
         command = command.replace("\\", "/");
            
         System.out.println("Copying PHPT files [" + command + "]");
         
         String[] commandArray = {
            ZeroTestRunner.getAntRunCommand(), "-buildfile",
            (this.pathToTestFiles + "build-copy.xml").replace("\\", "/"),
            "build-copy-tests",
            ("-Dsource.dir=" + this.pathToTestFiles).replace("\\", "/"),
            ("-Ddestination.dir=" + testDirectory).replace("\\", "/") };
         
         Process process = Runtime.getRuntime().exec(commandArray);
         
         // Waiting for the copy ensures the queued directory is deleted only after ant has written
         // the files, and that tests start only after that.
         ProcessUtility.waitForProcess(process);
         
         String queued = testDirectory + "suites/queued/";
         
         // Deleted after the copy, so no suites/queued content copied from the test files or left
         // by an earlier run remains.
         DirectoryUtility.deleteDirectory(queued);
      }
      catch (IOException exception)
      {
         System.err.println("Exception copying files " + exception);
         
         exception.printStackTrace();
         
         throw new StopBuildDisasterException(exception);
      }
      
      System.out.println("Finished copying tests and suites");
      
      // This is the same directory that setInstallationDirectory uses for an existing install.
      this.testManager.setArtifactsDirectory(testDirectory);
   }
   
   /**
    * Private method to copy the tests extensions to the Zero installation.
    */
   private void copyTestExtensions()
      throws StopBuildDisasterException
   {
      for (String currentLibrary : Installation.APPLICATION_LIBRARIES)
      {
         // Worked example: "foo-1.2.jar" gives "foo/output/foo-1.2.jar". A dash at index 0 or no
         // dash falls back to the last dot, so "bar.jar" gives "bar/output/bar.jar".
         int position = currentLibrary.indexOf("-");
         
         if (position <= 0)
         {
            position = currentLibrary.lastIndexOf(".");
         }
         
         // A name with neither a dash after index 0 nor a dot makes substring throw.
         String directoryName = currentLibrary.substring(0, position) + 
            "/output/" + currentLibrary;
         
         System.out.println("Copying extension library: " + directoryName);
         
         // This method is reached only from configureBuild, which runs only without -z. In that
         // case validation ensures buildDirectory is set.
         File libraryFileName = new File(this.buildDirectory, directoryName);
            
         if (libraryFileName.exists() == false)
         {
            System.err.println("Could not find library: " + libraryFileName);
            
            // The first missing library stops the run. Libraries copied before it remain in place.
            throw new StopBuildDisasterException();
         }
         
         String destinationDirectory =
            this.installationDirectory + "zero.php.test/lib/";
            
         FileUtility.copyFile(libraryFileName.getAbsolutePath(),
            destinationDirectory + currentLibrary);
      }
   }
   
   /**
    * Method to install a Zero build and perform the preparation
    * tasks on Zero before running tests.
    */
   private void configureBuild()
      throws StopBuildDisasterException
   {
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Locating configuration files for test");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);

      // Locate the 'active' configuration file for Zero on the class path.
      
      String configurationFile =
         FileUtility.locateFileOnClassPath("php.ini");
         
      // All three class-path files are located before any build is downloaded, so a missing file
      // fails fast.
      if (configurationFile == null)
      {
         System.err.println("No configuration file found on class path..!");
         
         throw new StopBuildDisasterException("php.ini");
      }
      
      System.out.println("Configuration file located [" + 
         configurationFile + "]");

      // Locate the 'active' P8Logging configuration file on the class path.
         
      String traceConfigurationFile =
         FileUtility.locateFileOnClassPath("p8logging.properties");
         
      if (traceConfigurationFile == null)
      {
         System.err.println(
            "No trace configuration file found on class path..!");
            
         throw new StopBuildDisasterException(
            "p8logging.properties");
      }
      
      System.out.println("Trace configuration file located [" + 
         traceConfigurationFile + "]");

      String ivyConfigurationFile =
         FileUtility.locateFileOnClassPath("ivy.xml");
         
      if (ivyConfigurationFile == null)
      {
         System.err.println("Ivy configuration file not found on class path..!");
         
         throw new StopBuildDisasterException(
            "ivy.xml");
      }
      
      System.out.println("Ivy configuration file located [" + 
         ivyConfigurationFile + "]");
      
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Locating build for test");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      
      // Grab the last build from the downloads page if one was not specified
      // on the command-line.  Then with the newest build identified, install
      // or update the Zero installation we are to test against.
      
      if (this.zeroBuildToTest == null)
      {
         // A null result means no build could be identified on the downloads page, and the run
         // stops.
         this.zeroBuildToTest = LinkFinder.findMostRecentBuild(
            this.downloadsPage);
            
         if (this.zeroBuildToTest == null)
         {
            throw new StopBuildDisasterException(this.downloadsPage);
         }
      }
      
      System.out.println("Testing against build: " + this.zeroBuildToTest);

      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Installing Zero build");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      
      this.installationDirectory = InstallUtility.installBuild(
         this.downloadsPage, this.zeroBuildToTest);
        
      // The installer's return value may lack a trailing separator, and every path below is built
      // by concatenation.
      if (this.installationDirectory.endsWith(File.separator) == false)
      {
         this.installationDirectory += File.separator;
      }
         
      assert(this.installationDirectory.endsWith(File.separator) == true);
      
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Resetting local installation");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      
      File resolvedFile = new File(this.installationDirectory +
         ".zeroresolved.properties");
                           
      if (resolvedFile.exists() == true)
      {
         // Removing this file resets the installation before the application is created and
         // resolved again below.
         resolvedFile.delete();
      }
      
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Configuring test application");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      
      InstallUtility.runInstallTask(this.installationDirectory, 
         Commands.ZERO_CREATE_APPLICATION, false);

      // Grab a server controller that we will now be using.
        
      ServerController serverController = 
         new ServerController(this.installationDirectory);
         
      // Update the port used by the test installation of Zero.
         
      InstallUtility.updateServerPort(this.installationDirectory,
         8888);
         
      // With Zero now installed, we update the configuration for the new
      // installation of Zero so that it loads extensions for testing...
        
      String zeroConfigurationFile = this.installationDirectory +
         "zero.php.test/config/php.ini";
         
      // The extension list is read from the php.ini generated for the new application, before the
      // copy below overwrites that file.
      ConfigurationUtility configurationUtility =
         new ConfigurationUtility(zeroConfigurationFile);
        
      String[] extensions = 
         configurationUtility.getExtensions("zero");

      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Preparing installation for test run");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
     
      // Copy over the 'active' configuration file for Zero so that we are
      // testing against known source.

      FileUtility.copyFile(configurationFile, zeroConfigurationFile);
         
      // Copy over the 'active' P8Logging configuration file into the
      // application classes directory.
         
      String zeroTraceConfigurationFile = this.installationDirectory +
         "zero.php.test/classes/p8logging.properties";
         
      FileUtility.copyFile(traceConfigurationFile, zeroTraceConfigurationFile);
         
      // Now update the configuration file so that extensions are loaded,
      // dropping any extension_dir setting.
         
      String[] content = FileHandler.readFile(zeroConfigurationFile);
      ArrayList<String> configuration = new ArrayList<String>();
         
      for (int iCount = 0; iCount < content.length; iCount++)
      {
         String scanLine = content[iCount];
            
         // Only lines that begin with extension_dir at column 0 are dropped. Indented or commented
         // forms are kept.
         if (scanLine.startsWith("extension_dir") == false)
         {
            configuration.add(scanLine);
         }
      }
      
      for (int iCount = 0; iCount < extensions.length; iCount++)
      {
         String extension = extensions[iCount];
         
         System.out.println("[" + (iCount + 1) + "] Zero extension [" +
            extension + "]");

         // The extension lines are appended after the copied content, so they come last in the
         // file.
         configuration.add("extension=" + extension);
      }
         
      content = configuration.toArray(new String[0]);
      // The whole file is rewritten from the filtered list plus the extensions.
      FileHandler.writeFile(zeroConfigurationFile, content);
         
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Preparing test directories");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
         
      // With Zero successfully installed and the application deployed we 
      // now copy over the PHPT test files to Zero.

      this.prepareTestDirectories();
         
      // The PHPT directory comes from -p and the artifacts directory from prepareTestDirectories.
      // The server controller is still unset because this path is taken only without -z.
      assert(this.testManager.getPhptDirectory() != null);
      assert(this.testManager.getArtifactsDirectory() != null);
      assert(this.testManager.getServerController() == null);
         
      this.testManager.setServerController(serverController);
         
      // Libraries go into the application's lib directory after the tests are copied and before
      // the resolve below.
      this.copyTestExtensions();

      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Updating Ivy configuration");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      
      // Copy the Ivy configuration into the test application.
      
      String testConfigurationFile = this.installationDirectory +
         "zero.php.test/config/ivy.xml";

      // The Ivy file must be in place before the resolve task reads it.
      FileUtility.copyFile(ivyConfigurationFile, testConfigurationFile);
      
      // Run the resolve task for the test application.
      
      InstallUtility.runInstallTask(this.installationDirectory, 
         Commands.ZERO_RESOLVE_APPLICATION, true);
   }
   
   /**
    * Method to package the test application and publish our results to the
    * repository.
    *
    * @return
    *   Path of the exported package.
    */
   public String packageAndPublishResults()
      throws StopBuildDisasterException
   {
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Creating export package");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
         
      // The export task is expected to write the package to this fixed name.
      String exportFileName = this.installationDirectory + 
         "zero.php.test/export/" + "zero.php.test-1.0.0.zip";
            
      InstallUtility.runInstallTask(this.installationDirectory,
         Commands.ZERO_EXPORT_PACKAGE, true);
            
      File exportFile = new File(exportFileName);
      
      // Publishing happens only after the exported package is confirmed as a regular file.
      if (exportFile.isFile() == false)
      {
         System.err.println("Exported file does not exist! " +
            exportFileName);
            
         throw new StopBuildDisasterException(exportFileName);
      }
      
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
      System.out.println("Publishing to repository");
      System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
         
      InstallUtility.runInstallTask(this.installationDirectory,
         Commands.ZERO_PUBLISH_TO_REPOSITORY, true);
         
      return(exportFileName);
   }

   /**
    * Method to allow the test runner to perform its work.
    *
    * @throws StopBuildDisasterException
    *   Raised on any condition that would result in immediate exit of the
    *   test runner.
    */
   public void runTests(String[] args)
      throws StopBuildDisasterException
   {
      // This call is outside the try. Its StopBuildDisasterException reaches main rather than
      // ending with status 2.
      boolean flagTestFile = this.configureTestRunner(args);

      try
      {
         // Passing -z skips download and install and reuses the given directory.
         if (this.installationDirectory == null)
         {
            this.configureBuild();
         }
         
         if (flagTestFile == false)
         {
            // The suites come from the copy made by prepareTestDirectories, or from the existing
            // -z install.
            String suiteDirectory =
               this.installationDirectory + "zero.php.test/public/PHPT/";
               
            File suiteDirectoryFile = new File(suiteDirectory);
            
            this.testManager.addSuitesFromDirectory(suiteDirectoryFile);
         }
         
         // Indicate to the test runner that it should queue up a suite to
         // be run at the appropriate point...
         
         if (this.suiteName != null)
         {
            this.testManager.addTestSuite(this.suiteName);
         }
         
         if (this.testFileName != null)
         {
            this.testManager.addTestToDefault(this.testFileName);
         }
         
         System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
         System.out.println("Running tests in Zero");
         System.out.println(ZeroTestRunner.DISPLAY_SEPARATOR);
         
         this.testManager.runAllTests();
         
         // A run limited to a file or a suite is neither packaged nor published.
         if (flagTestFile == false)
         {
            this.packageAndPublishResults();
         }
      }
      catch (Exception exception)
      {
         System.err.println(
            "Exception running Zero: " + exception);
            
         exception.printStackTrace();
              
         // Any failure after configuration, including StopBuildDisasterException, ends the JVM
         // with status 2.
         System.exit(PhptRun.FAIL_BUILD_EXIT_CODE);
      }
   }
   
   /**
    * Default constructor.
    */
   public ZeroTestRunner()
   {
   }

   /**
    * Mainline to execute the test runner.
    *
    * @param args
    *   Java command-line
    * @throws StopBuildDisasterException
    */
   public static void main(String[] args) throws StopBuildDisasterException
   {
      ZeroTestRunner testRunner = new ZeroTestRunner();

      testRunner.runTests(args);
   }
}
