package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.EnvUtil;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.resource.MessagesConstants;
import zero.management.zso.configbuilder.Builder;

/**
 * Tells the zso to start the Application.
 */
public class Start extends ZeroBaseTask {

    private static final String CLASS_NAME = Start.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
                                                          "zero.management.resource.messages");

    public static final String TASK_NAME = "start";

    /**
     *  Indicates whether or not to run in the foreground
     */
    public static final String OPTION_FOREGROUND = "-fg";

    /**
     *  -jvmarg
     */
    public static final String OPTION_JVMARG = "-jvmarg";

    /**
     *  -pretaskarg
     */
    public static final String OPTION_PRETASKARG = "-pretaskarg";

    /**
     *  -arg
     */
    public static final String OPTION_TASKARG = "-arg";


    /**
     * -G
     */
    public static final String OPTION_CONFIG_OVERRIDE = "-G";

    /**
     * -loglevel
     */
    public static final String OPTION_LOGLEVEL = "-loglevel";

    /**
     * -d
     */
    public static final String OPTION_DEBUG = "-d";

    /**
     * -v
     */
    public static final String OPTION_VERBOSE = "-v";

    /**
     *  Prefix of the JAVA_HOME entry in the envp block.  When we build the envp
     *  array we replace JAVA_HOME if it is set or we add it so that zso can find java.
     */
    public static final String JAVA_HOME_ENV = "JAVA_HOME=";

    /**
     *  The location for application logs.
     */
    public final static File LOG_DIRECTORY = new File((String)GlobalContext.zget("/config/appLogDir"));

    /**
     *  The file in which to look for the contents of the ZSO exit log.
     */
    public static final File ZSO_EXIT_LOG_FILE = new File(LOG_DIRECTORY, "zsoExit.log");

    /**
     *  The file in which we pipe Stdout when debug logging is enabled.
     */
    public static final File ZSO_STD_OUT_FILE = new File(LOG_DIRECTORY, "zsostdout.log");

    /**
     *  The file in which we pipe Stderr when debug logging is enabled.
     */
    public static final File ZSO_STD_ERR_FILE = new File(LOG_DIRECTORY, "zsostderr.log");

    @Override
    public String getCommand() {
        return (MessagesConstants.getString("zero.management.StartCmd.name"));
    }

    /**
     * @param args the arguments relevant to this task, as described by
     *              {@link zero.cli.tasks.Task#getCommand() getCommand()}
     */
    @Override
    public void runTask(List<String> args) throws CliException {

        CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        options.add (OPTION_FOREGROUND);
        options.add (OPTION_JVMARG);
        options.add (OPTION_PRETASKARG);
        options.add (OPTION_TASKARG);
        options.add (OPTION_CONFIG_OVERRIDE);
        options.add (OPTION_LOGLEVEL);
        options.add (OPTION_DEBUG);
        options.add (OPTION_VERBOSE);
        parser.setValidOptions (options, 0);
        parser.parse (args);

        // Resolve the app dir
        File appHome = getResolvedAppRoot();

        // Run in the foreground?
        boolean foreground = parser.hasOption(OPTION_FOREGROUND);

        // Make sure the app is in a runnable state
        ManagedApplication managedApp = getRunnableManagedApp(appHome);
        // Every failure path sets /config/exitCode to 1; the success path leaves it untouched.
        if (managedApp == null){
                // App is not in a runnable state.
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }

        // Find the zso executable
        File zsoExecutable = findZso();
        // There is no return here. The else below is skipped, so nothing is cleaned up, generated
        // or launched.
        if (zsoExecutable == null){
                // Couldn't find the zso executable
                GlobalContext.zput("/config/exitCode", 1);

        }
        else {

            // Clean up any stale app-server files
            performCleanup(managedApp.getAppHome());

            // Generate the configuration files
            generateConfigFiles (managedApp,
                                 parser.getOptionList(OPTION_JVMARG),
                                 getAllPreTaskArgs(parser),
                                 parser.getOptionList(OPTION_TASKARG),
                                 foreground);

            try {
                // Launch the zso process, get exit code
                int launchResult = launchZso
                    ( getFileString(zsoExecutable),
                      getFileString(appHome),
                      foreground
                        );
                if (launchResult == 0) {
                    // Either base URL may be null. Both are printed separated by a space. If
                    // neither is set, no message is printed even though the start succeeded.
                    URL httpURL   = managedApp.getBaseURL("http");
                    URL httpsURL  = managedApp.getBaseURL("https");
                    if (httpURL != null && httpsURL != null){
                        StringBuilder sb = new StringBuilder();
                        sb.append(httpURL).append(" ").append(httpsURL);
                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success",sb.toString()));
                    } else if (httpURL != null) {
                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success",httpURL));
                    } else if (httpsURL != null) {
                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success",httpsURL));
                    }
                } else {
                    // Codes 11, 22 and 23 all use the bind message. 22 and 23 add the HTTP or
                    // HTTPS port.
                    logZsoError(managedApp,launchResult);
                    System.out.println(
                        MessagesConstants.getString("zero.management.StartCmd.failed",Integer.valueOf(launchResult))
                    );
                    GlobalContext.zput("/config/exitCode", 1);
                }
            } catch (ProcessOpException e) {
                // Couldn't launch the zso
                LogHelper.log(
                              logger, Level.SEVERE,
                              CLASS_NAME, "runTask",
                              "ZSO_COULD_NOT_BE_STARTED", e,
                              e);
                GlobalContext.zput("/config/exitCode", 1);
            }
        }

    }



    /**
     *  Create the configuration files needed by the zso.
     *
     * @param  app          The application for which you want to create the configuration files
     * @param  jvmOptions   List of of jvm options
     * @param  preTaskOpts  List of pre-task arguments
     * @param  taskOpts     List of task arguments
     * @param  foreground   If <code>true</code> run task in foreground
     *
     * @return <code>true</code> if files were created, else, <code>false</code>
     */
    private boolean generateConfigFiles (Application app,
                                         List<String> jvmOptions,
                                         List<String> preTaskOpts,
                                         List<String> taskOpts,
                                         boolean foreground){
        // Only true is stored; false leaves whatever value the key already holds.
        if (foreground) {
            GlobalContext.zput("/config/zso/foreground", foreground);
        }

        //Set the level of the logging
        GlobalContext.zput("/config/zso/loggingLevel",getLoggingLevel(logger));

        // Call builder with the gathered data
        return Builder.createConfigFiles (
                          app,
                          jvmOptions,
                          preTaskOpts,
                          taskOpts
                          );
    }


    /**
     *  Start up the zso.
     *
     *
     * @param  zsoExeLocation    The file location as a string of the zso executable
     * @param  appRoot           The application root (the application's working directory)
     * @param  runInForeground   If <code>true</code>, created process will share
     *         stdin, stdout, and stderr of this process
     * @return                   Exit code of the zso when run in the foreground;
     *         otherwise 0 if the zso started, else the exit code read from the zso exit log
     * @exception  ProcessOpException  Could not create the zso process
     */
    private int launchZso(String zsoExeLocation, String appRoot,
                           boolean runInForeground)
        throws ProcessOpException {


        // Load up the creation params
        CreationParams createParams = new CreationParams();
        createParams.setExecutable(zsoExeLocation);
        createParams.setWorkingDirectory(appRoot);

        // The zso takes the app's root dir as the only command-line arg
        String[] commandLineArgs = new String[1];
        // The app root is both the working directory and the only argument.
        commandLineArgs[0] = appRoot;
        createParams.setCommandLineArgs(commandLineArgs);

        // If user wants to run in foreground, set params accordingly
        if (runInForeground){
            createParams.setDetachProcess(false);
            createParams.setInheritParentStreams(true);
        }
        // otherwise tell process to run as a detached process
        else {
            createParams.setDetachProcess(true);
            createParams.setInheritParentStreams(false);
            // If loggable, redirect stdout and stderr to log files.
            if (logger.isLoggable(Level.FINE)) {
                // Descriptor 1 is stdout and 2 is stderr. These files are set only for a detached
                // launch with FINE enabled. Otherwise a detached zso's output is neither inherited
                // nor redirected.
                createParams.setStdFileName(1, getFileString(ZSO_STD_OUT_FILE));
                createParams.setStdFileName(2, getFileString(ZSO_STD_ERR_FILE));
            }
        }


        // Get the current envp block for the parent and add JAVA_HOME if necessary
        EnvUtil envUtil = ProcessFactory.getEnvUtil();
        String[] environment = envUtil.getEnvironment();

        environment = addJavaHome(environment);
        createParams.setEnvironment(environment);


        // Launch the zso process
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "launchZso", "launching process with " +
                          createParams.toString());
        }
        zero.management.nativ.process.Process p = ProcessFactory.create(createParams);

        int appExitCode = -1;
        if (runInForeground){
            // In the foreground this task blocks until the zso exits, and the zso's own exit code
            // decides success.
            p.waitForTermination();
            appExitCode = p.getExitCode();
        }
        else {
            boolean isOK = didZSOStart (appRoot, p, 10000);
            // In the background, 0 means only that the zso wrote its pid before the deadline.
            if (isOK){
                appExitCode = 0;
            }
            else {
                // Read the exit code the zso wrote to its exit log
                appExitCode = getZsoExitCode(new File(appRoot));
            }
        }

        return appExitCode;
    }



    /**
     *  Starting with the parsed options, create a list of options that
     *  will be passed to the zso.  The latter passes these arguments
     *  to the task.
     *
     *  <p>This method appends the string marker <code>-G=</code> to
     *  property keys provided on the command-line with the <<code>-G</code>>.
     *
     * @param  parser  Command-line parser that parsed the options
     * @return         List of pre-task command-line arguments as real command-line
     *      args e.g. "-v", "-d", "-G=name=value" -- null if no pre-task options
     *      were specified on the command-line
     */
    private List<String> getAllPreTaskArgs(CommandLine parser){

        // Output order is fixed: raw pre-task args, then -G overrides, then log levels, then -d,
        // then -v. An empty result is returned as null, not as an empty list.
        ArrayList<String> result = new ArrayList<String>();
        List<String> args = null;

        args = parser.getOptionList(OPTION_PRETASKARG);
        if (args != null) {
            result.addAll(args);
        }


        // Get the values associated with the configuration
        // override marker and append config override prefix to
        // the values prior to putting in the command line args
        // list
        args = parser.getOptionList(OPTION_CONFIG_OVERRIDE);
        // If we have some items
        if (args != null) {
            for (int i =0; i < args.size(); i++){
                String arg = args.get(i);
                // Each override value gains the marker, so "-G a=b" on the command line reaches
                // the task as "-G=a=b".
                arg = "-G" + "=" + arg;
                args.set(i, arg);
            }
            result.addAll(args);
        }

        args = parser.getOptionList(OPTION_LOGLEVEL);
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                // A bare level is passed as "-loglevel=FINE". A value that already holds "=", such
                // as "zero.core=FINE", is passed as "-loglevel:zero.core=FINE".
                if (arg.indexOf("=") == -1) {
                    arg = "-loglevel" + "=" + arg;
                } else {
                    arg = "-loglevel" + ":" + arg;
                }
                args.set(i, arg);
            }
            result.addAll(args);
        }

        // -d and -v are flags, so each is forwarded at most once however often it was given.
        if (parser.hasOption(OPTION_DEBUG))
            result.add(OPTION_DEBUG);

        if (parser.hasOption (OPTION_VERBOSE))
            result.add(OPTION_VERBOSE);

        // if the result is an empty list, return null
        return (result.size()==0? null : result);
    }


    /**
     *  Find the zso executable in the list of libs we're dependent on
     *
     * @return                 ZSO executable as a File object or null
     * @exception  CliException  Could not determine the OS name and/or OS
     *      architecture
     */
    private File findZso() throws CliException {
        File result = null;
        String osName = null;
        String archName = null;
        try {
            osName = ToolsUtils.getOsName();
            archName = ToolsUtils.getOsArch();
        } catch (IOException ex) {
            // Failure to read the OS name or architecture aborts the task with a CliException
            // instead of setting an exit code.
            throw new CliException(ex);
        }
        String zsoPackagePath = (String)GlobalContext.zget("/config/dependencies/zero.management.zso");

        /*
          The zso resides under the package's lib directory, nested by
          architecture and then by OS name.
        */

        String directory = zsoPackagePath +
            '/' +
            "lib" +
            '/' +
            archName +
            '/' +
            osName;

        // The layout is <zso package>/lib/<arch>/<os>. For example, arch "x86" and OS "linux" give
        // <zso package>/lib/x86/linux/zso.
        File dirFile = new File(directory);
        File tempExecutable = null;

        //zso executables are named as follows : zso.exe on windows, zso elsewhere
        if (osName.equals("windows")) {
            // Only an OS name exactly equal to "windows", in lower case, selects the .exe name.
            tempExecutable = new File(dirFile, "zso.exe");
        }
        else {
            tempExecutable = new File(dirFile, "zso");
        }
        // isFile rejects a directory of that name as well as a missing file. The null result then
        // makes runTask fail with exit code 1.
        if (tempExecutable.isFile()) {
            result = tempExecutable;
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", "Found ZSO executable == " + result);
        }
        else {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", "Could not find ZSO executable at == " + tempExecutable);
            LogHelper.log(logger,  Level.SEVERE, CLASS_NAME, "runTask", "ZSO_NOT_FOUND", new Object[]{osName, archName});
        }
        return result;
    }

    /**
     *  Return a string representation (canonical path, or absolute path if
     *  that fails) of the passed in file.
     *
     * @param  afile  The file
     * @return        File to String
     */
    private String getFileString(File afile) {

        // The canonical form resolves ".." and symbolic links. The absolute path is kept as a
        // fallback when canonical resolution throws IOException.
        String result = afile.getAbsolutePath();
        try {
            result = afile.getCanonicalPath();
        }
        catch (IOException ioex) { }

        return result;
    }


    /**
     *  Add JAVA_HOME to environment if not there. If JAVA_HOME is already set it
     *  is reset to our value.
     *
     * @param  environment  Array of Strings (name=value pairs)
     * @return              The environment with JAVA_HOME set
     */
    private String[] addJavaHome(String[] environment) {

        // java.home is the runtime directory of the JVM running this task, so the zso is pointed
        // at that same Java.
        String javaHome = System.getProperty("java.home");
        for (int i = 0; i < environment.length; i++) {
            String var = environment[i];

            // The match ignores case, so an entry such as "java_home=..." is also replaced, and it
            // is rewritten with the upper-case name. Only the first match is changed, and the
            // passed array is modified in place.
            if (var.toUpperCase().startsWith(JAVA_HOME_ENV)) {
                String newJavaHome = JAVA_HOME_ENV + javaHome;
                environment[i] = newJavaHome;
                return environment;
            }
        }

        // need to add JAVA_HOME env var
        //
        String[] newEnvironment = new String[environment.length + 1];

        // Copy old onto new
        //
        System.arraycopy(environment, 0, newEnvironment, 0, environment.length);
        // With no existing entry, the result is one longer. Three entries in give four out, the
        // last being JAVA_HOME= followed by java.home.
        newEnvironment[newEnvironment.length - 1] = (JAVA_HOME_ENV + javaHome);
        return newEnvironment;
    }

    /**
     *  Checks to see if the ZSO started.
     *
     *
     * @param  appHome             The application dir
     * @param  p                   The Process object representing the ZSO
     * @param  timeOutPeriodMilli  The time out period (in milliseconds)
     * @return                     <code>true</code> if the zso started
     */
    private boolean didZSOStart(String appHome, zero.management.nativ.process.Process p,
                            long timeOutPeriodMilli)
    {
        boolean started = false;

        // set timeOut to milliseconds + timeout period
        long currentTime = System.currentTimeMillis();
        // From here on this variable holds an absolute deadline, not a period. With 10000 ms and
        // the 500 ms sleep below, the pid file is checked about 20 times before giving up.
        timeOutPeriodMilli = currentTime + timeOutPeriodMilli;
        // The zso is expected to write its own process id into this file once it is up.
        File zsoPid = new File
            (GlobalContext.zget("/config/root") + File.separator +
             ".zero" + File.separator + "private" + File.separator + "zso" + File.separator
             + "zso.pid");


        try {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart", "Waiting for ZSO to start:  Need " + zsoPid + " to have " + p.id() + " written to it");

            // The loop ends on the first of three events: the deadline passes, the process exits,
            // or the pid file's first line equals this process's id. A pid file left by an earlier
            // run holds a different id, so it does not count as a start.
            while (timeOutPeriodMilli > currentTime && p.isAlive()) {
                String pidFromFile = readFile(zsoPid);
                if (pidFromFile.equals(p.id())) {
                    started = true;
                    break;
                }
                // An interrupt is swallowed and polling goes on. The wait still ends only on the
                // deadline, on exit, or on a matching pid.
                try {
                    // Sleep for 500ms before next check
                    Thread.sleep (500);
                } catch (InterruptedException ex) {
                }
                currentTime = System.currentTimeMillis();
            }

            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart", "Dropping out of did ZSO start: started = " + started + ": isAlive = " + p.isAlive() + ": timeout occurred = " + (timeOutPeriodMilli <= currentTime));
        }
        catch (ProcessOpException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "didZSOStart",
                          "ZSO_CHECK_EXCEPTION", e, e );
        }

        return started;
    }

    /**
     *  Read the first line of a file and return it trimmed.
     *
     * @param  file  The file to be read
     * @return       First line of the file (or empty string if file does not
     *      exist)
     */
    private String readFile(File file) {

        String result = "";

        // A missing file, an empty file and a read error all give an empty string, so callers
        // cannot tell them apart.
        if (file.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            String line = null;

            // Read in contents of the file
            //
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                line = br.readLine();
                if (line != null) {
                    result = line.trim();
                }
            }
            catch (IOException ioex) {
                // log then continue
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile",
                                  "IOException occurred reading zso pid file: " +
                                  ioex, ioex);
                }
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignore){}
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ignore){}
                }
            }
        }
        else {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile", "zso pid file does not exist yet");
        }
        return (result);
    }

    /**
     *   Determine if the application is in a runnable state
     *   This checks
     *   - the application is managed
     *   - the application is in a stopped state
     *   - the context root is valid
     *
     * @param appHome The home directory for the application.
     * @return ManagedApplication if the application is runnable, null otherwise
     */
    public static ManagedApplication getRunnableManagedApp (File appHome){

        ManagedApplication managedApp = null;
        Application app = Application.getApplication
            (appHome);
        // The cast cannot fail, because isRunnable returns true only when isAppManged found a
        // ManagedApplication.
        if (isRunnable(app,appHome))
            managedApp = (ManagedApplication)app;
        return managedApp;
    }


    /**
     *   Determine if the application is in a runnable state
     *   This checks
     *   - the application is managed
     *   - the application is in a stopped state
     *   - the context root is valid
     *
     * @param app The application object created from the home directory
     * @param appHome The home directory for the application.
     * @return <code>true</code> if the application is runnable, <code>false</code> otherwise
     */
    public static boolean isRunnable (Application app, File appHome){

        boolean runnable = false;
        if (app != null) {
            // The checks short-circuit in order, so only the first failing one is logged.
            if (isAppManged(app,appHome) &&
                isAppStopped(app,appHome)&&
                 isContextRootValid(app.getContextRoot(),appHome)
                )
                runnable = true;
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isRunnable",
                    "NOT_VALID_APPLICATION_DIR", appHome);
        }
        return runnable;
    }

    /**
     * If the application is managed  return true, else log an error and return false
     */
    public static boolean isAppManged(Application app, File appHome){
        boolean managed = false;
        if (app instanceof ManagedApplication) {
            managed = true;
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isAppManaged",
                    "NOT_MANAGED_APPLICATION", appHome);
        }
        return managed;
    }

    /**
     * If the application is in the stopped state return true, else log warning and return false
     */
    public static boolean isAppStopped (Application app, File appHome){
        boolean stopped = false;
        // Any status other than STOPPED blocks the start, not only a running one.
        if (app.getStatus() != Application.Status.STOPPED) {
            LogHelper.log(logger, Level.WARNING , CLASS_NAME, "isAppStopped",
                          "APPLICATION_ALREADY_STARTED",appHome);
        }
        else {
            stopped = true;
        }
        return stopped;
    }

    /**
     * If the context root is valid return true, else log an error and return false
     */
    public static boolean isContextRootValid (String contextRoot, File appHome){
        boolean valid = false;
        /* A context root is required to be a URI member
         *     short_path    = "/" segment
         *     segment       = *pchar
         *     pchar         = unreserved / escaped / ":" / "@" / "&" / "=" / "+"
         */
        String trimCtxRoot = (contextRoot == null) ? null : contextRoot.trim();

        // The trimmed value is used only for the slash test, and the untrimmed value goes to the
        // URI parser. "/app" passes and "app" is rejected. " /app" passes the slash test but fails
        // as a URI because of the leading space.
        if (contextRoot == null ||
            (trimCtxRoot.length() >0 &&
            !trimCtxRoot.startsWith("/"))) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid",
                    "CONTEXTROOT_INVALID",
                    new String[] {appHome.getAbsolutePath(), contextRoot});
        } else {
            try {
                new URI(contextRoot);
                valid = true;
            } catch (URISyntaxException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid",
                        "CONTEXTROOT_NOT_URI", new String[] {appHome.getAbsolutePath(),
                        contextRoot, e.getMessage()});
            }
        }
        return valid;
    }



    /**
     * Perform any cleanup tasks
     */
    private void performCleanup(File appHome){
        // remove the old messages
        resetZsoLogFile(appHome);
        // remove any stale app-server files
        CleanupUtil.cleanup(appHome);
    }

    /*
    * remove the old zsoExit.log file on startup
    * and create the logs directory if it is missing
    */
    private void resetZsoLogFile(File apphome) {

        // Deleting the previous exit log before the zso is launched keeps getZsoExitCode from
        // reading a status left by an earlier start.
        File zsoLogFile = ZSO_EXIT_LOG_FILE;
        File logsDir = zsoLogFile.getParentFile();
        // remove the old messages
        if (zsoLogFile.isFile()) {
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file exists - deleting file");
            if (!zsoLogFile.delete()) {
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file could not be deleted");
            }
        }

        // If the log dir doesn't exist, create it
        if (logsDir != null && !logsDir.exists()) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "resetZsoLogFile", "logs directory doesn't exist -- creating it: " + logsDir);
            }
            // mkdir creates only the last directory level. If the parent is missing, the call
            // fails and the failure is only logged at FINE.
            boolean created = logsDir.mkdir();

            if (!created) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "attempt to create logs directory did not succeed");
                }
            }
        }

    }


    /**
     * Read the exit code from the zsoExit.log file
     * If it cannot be found return -1;
     */
    private int getZsoExitCode(File apphome){
        // -1 matches no case in logZsoError, so a missing exit log, or one with no status, is
        // reported as an unknown error.
        int result = -1; // default in case we could not find it

        String zsoLogFileContents = readZsoLogFileContents(apphome);
        // Now find the "ExitStatus:" string and use it to parse out the exit code:
        String exitcodeMarker = "ExitStatus:";
        // readFile returns only the first line, so the marker must sit on that line. Everything
        // after the marker is taken as the code: "ExitStatus: 8" yields 8, while "ExitStatus: 8
        // done" fails to parse and leaves -1.
        int index = zsoLogFileContents.indexOf(exitcodeMarker );

        if (index >= 0) {
            String subString = zsoLogFileContents.substring(index + exitcodeMarker.length());
            subString = subString.trim();
            try {
                int rc = Integer.parseInt(subString);
                result = rc;
            } catch (NumberFormatException ex) {
                // Couldn't parse exit code:
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getZsoExitCode", "COULD_NOT_PARSE_ZSO_EXIT_LOG", subString, ex);
            }
        }
        return result;
    }

    private String readZsoLogFileContents(File apphome) {

        File zsoLogFile = ZSO_EXIT_LOG_FILE;

        String zsoLogFileContents = readFile(zsoLogFile);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoLogFileContents", "zsoExit.log contents: " + zsoLogFileContents);
        }

        return zsoLogFileContents;
    }


    /**
     * Get the logging level of the passed in logger.  If the level
     * is not set then get it from the parent, if no parent set then return level.ALL
     *
     * @param  logger  the Logger to retrieve level from
     *
     * @return         the Level
     */
    private static Level getLoggingLevel(Logger logger) {
        Level result;

        // Walks up the parent chain to the first logger with an explicit level. ALL is returned
        // only when no ancestor sets one. The result is the threshold this CLI logs at, which is
        // stored for the zso configuration.
        Level currentLoggersLevel = logger.getLevel();
        if (currentLoggersLevel != null) {
            result = currentLoggersLevel;
        } else {
            Logger parentLogger = logger.getParent();
            if (parentLogger != null) {
                result = getLoggingLevel(parentLogger);
            } else {
                result = Level.ALL;
            }
        }
        return result;
    }

    private void logZsoError(Application app, int zsoExitCode) {
        // Print the causes.
        switch (zsoExitCode) {
            case 1:
                // allocation failure
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_ALLOCATION_ERROR");
                break;
            case 2:
                // invalid home dir
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_INVALID_HOME_DIR");
                break;
            case 3:
                // expand home dir
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR");
                break;
            case 4:
                // home dir chdir
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_CHDIR_ERROR");
                break;
            case 5:
                // zso log dir mkdir
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_MKDIR_ERROR");
                break;
            case 6:
                // zso dir fopen
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_OPEN_DIR_ERROR");
                break;
            case 7:
                // zso file fopen
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_OPEN_FILE_ERROR");
                break;
            case 8:
                // no java
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA");
                break;
            case 9:
                // launch 
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_LAUNCH_ERROR");
                break;
            case 10:
                // socket
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_SOCKET_CREATION_ERROR");
                break;
            case 11:
                // bind
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_BIND_ERROR", -1);
                break;
            case 12:
                // listen
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_LISTEN_ERROR");
                break;
            case 13:
                // exec
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_EXEC_ERROR");
                break;
            case 14:
                // child exit
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_BAD_CHILD");
                break;
            case 15:
                // stats dir stat
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_STATS_RETRIEVAL");
                break;
            case 16:
                // string malloc
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR");
                break;
            case 17:
                // fwrite
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_FILE_WRITE_ERROR");
                break;
            case 18:
                // fclose
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_CLOSE_ERROR");
                break;
            case 19:
                // fread
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_READ_ERROR");
                break;
            case 20:
                // sockets startup
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR");
                break;
            case 21:
                // socket dup
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR");
                break;
            case 22:
                // bind
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_BIND_ERROR", Integer.valueOf(app.getHttpPort()));
                break;
            case 23:
                // bind
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_BIND_ERROR", Integer.valueOf(app.getHttpsPort()));
                break;
            // Any code not listed above, including the -1 from an unreadable exit log, lands here.
            default:
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                        "ZSO_EXIT_CODE_UNKNOWN_ERROR");
                break;
        }
    }


}
