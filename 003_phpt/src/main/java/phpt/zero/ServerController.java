package phpt.zero;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import phpt.StopBuildDisasterException;
import phpt.config.Commands;

/**
 * Utility class for starting and stopping the Zero server process. Waits for
 * the pid file [zso.pid] on start-up, and deletes that file when the server is
 * stopped.
 * 
 */
public final class ServerController
{
    /** Status flag. */
    private boolean serverStarted;

    /** Location of Zero server. */
    private String directory;

    /** Configuration utility. */
    private ConfigurationUtility configurationUtility;

    /** Configuration options. */
    private String[] configurationOptions;

    /** Server launch sleep time in milliseconds. */
    private static final int SERVER_LAUNCH_SLEEP_TIME = 1000; // milliseconds

    /**
     * 
     * Class constructor. Construct a Zero server controller.
     * 
     * @param directory
     *            Directory of Zero server
     * 
     * @throws StopBuildDisasterException
     *             for problems with Zero server directory
     * 
     */
    public ServerController(final String directory) throws StopBuildDisasterException
    {
        // An empty array rather than null lets checkMatchingOptions compare lengths before the
        // first start.
        configurationOptions = new String[0];

        serverStarted = false;

        File directoryFile = new File(directory);
        if (!directoryFile.isDirectory())
        {
            System.err.println("Build directory not valid: " + directory);

            throw new StopBuildDisasterException(directory);
        }

        // The trailing separator lets later code append relative paths directly, as in directory +
        // "zero.php.test/...".
        this.directory = directoryFile.getAbsolutePath() + File.separator;

        // Configuration file used by the test server
        String configurationFile = this.directory + "zero.php.test/config/php.ini";
        // startServerProcess writes the options to this php.ini before each start.
        configurationUtility = new ConfigurationUtility(configurationFile);

        System.out.println("Configuration file: " + configurationFile);
    }

    /**
     * 
     * Examine configuration options, and return TRUE if they match the current
     * options, FALSE if they do not.
     * 
     * @param configurationOptions
     *            new configuration options
     * 
     * @return boolean - TRUE if they match, FALSE otherwise
     * 
     */
    private boolean checkMatchingOptions(final String[] configurationOptions)
    {
        // The comparison is by position, so the same options in a different order count as
        // different and force a restart. The argument must not be null.
        boolean optionsMatch = true;

        // Number of options match?

        if (configurationOptions.length != this.configurationOptions.length)
        {
            optionsMatch = false;
        }

        // Do options match?

        if (optionsMatch)
        {
            for (int index = 0; index < this.configurationOptions.length; index++)
            {
                if (!this.configurationOptions[index].equals(configurationOptions[index]))
                {
                    optionsMatch = false;
                    break; // exit for loop
                }
            }
        }

        if (optionsMatch)
        {
            return true;
        }

        // Both option lists are printed only when they differ, to show why the server is being
        // restarted.
        System.out.print("Existing configuration options: ");
        for (int index = 0; index < this.configurationOptions.length; index++)
        {
            System.out.print("[" + this.configurationOptions[index] + "] ");
        }
        System.out.print(System.getProperty("line.separator") + "Updated configuration options: ");
        for (int index = 0; index < configurationOptions.length; index++)
        {
            System.out.print("[" + configurationOptions[index] + "] ");
        }
        System.out.print(System.getProperty("line.separator"));

        return false;
    }

    /**
     * 
     * Internal method to start/stop a Zero server process.
     * 
     * @param commands
     *            Zero commands
     * 
     * @return the exit code of the command
     * 
     * @throws StopBuildDisasterException
     *             for all process-related errors
     * 
     */
    private int startStopServerProcess(final String[] commands) throws StopBuildDisasterException
    {
        String launchCommand = InstallUtility.getLaunchCommand();
        System.out.println("Server command [" + launchCommand + "]");

        ArrayList<String> processList = new ArrayList<String>();
        // The launch command is resolved against the server directory.
        processList.add(directory + launchCommand);
        for (String currentLine : commands)
        {
            processList.add(currentLine);
        }

        Runtime runtime = Runtime.getRuntime();
        try
        {
            // display extra data
            System.out.print("Command line: ");
            for (String currentLine : processList)
            {
                System.out.print(currentLine + " ");
            }
            System.out.println();

            String startDirectory = directory + "zero.php.test/";
            // The commands run with zero.php.test as the working directory.
            Process process = runtime.exec(processList.toArray(new String[0]), null, new File(
                startDirectory));

            // This waits only for the launcher process and returns its exit code. startServerProcess
            // uses the pid file to tell when the server is up.
            return ProcessUtility.waitForProcess(process);
        }
        catch (IOException exception)
        {
            System.err.println("Exception with Zero: " + exception);
            exception.printStackTrace();
            throw new StopBuildDisasterException();
        }
    }

    /**
     * 
     * Method to start a server process. If the server is already running with
     * the same options, nothing is done; otherwise it is stopped and restarted
     * with the new options.
     * 
     * @param configurationOptions
     *            Any configuration options for the server
     * 
     * @throws StopBuildDisasterException
     *             if any exceptions occur
     * 
     */
    public void startServerProcess(final String[] configurationOptions)
        throws StopBuildDisasterException
    {
        try
        {
            // Check if already running and has same options

            if (serverStarted)
            {
                // Return if matching options, continue if not
                boolean matchingOptions = checkMatchingOptions(configurationOptions);

                // The server is already running with identical options, so it is left running.
                if (matchingOptions)
                {
                    return;
                }
            }

            // Stop any running server first
            stopServerProcess();

            // The new options are stored before the start. A later call then compares against what
            // the running server was configured with.
            this.configurationOptions = configurationOptions;

            // Server isn't started

            System.out.println("Starting server process...");

            // This must be the same path that stopServerProcess deletes.
            File processFile = new File(directory + "zero.php.test/logs/zso.pid");

            // Update options
            configurationUtility.updateOptions(this.configurationOptions);

            // A server left by an earlier run is stopped and its pid file deleted first, so the
            // wait below sees only the file written by this start.
            if (processFile.exists())
            {
                startStopServerProcess(Commands.ZERO_STOP_SERVER);
            }
            if (processFile.exists() && !processFile.delete())
            {
                System.err.println("Error deleting process file: " + processFile.getName());
                throw new StopBuildDisasterException(processFile.getPath());
            }
            int startResult = startStopServerProcess(Commands.ZERO_START_SERVER);

            // Loop until the server has created its pid file

            while (!processFile.exists())
            {
                if (startResult != 0)
                {
                    throw new StopBuildDisasterException("Server start failed with exit code " + startResult);
                }
                // Polls once per second until the file appears.
                Thread.sleep(SERVER_LAUNCH_SLEEP_TIME);
                System.out.println("Waiting for server to start up...");
            }

            // This is set only after the pid file is seen. Any exception leaves it false.
            serverStarted = true;
        }
        catch (Exception exception)
        {
            System.err.println("Exception starting server " + exception);
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }

        System.out.println("Server process started");
    }

    /**
     * 
     * Method to stop a server process. If the server process is running, stop
     * it and delete its pid file.
     * 
     * @throws StopBuildDisasterException
     *             for all other exceptions
     */
    public void stopServerProcess() throws StopBuildDisasterException
    {
        try
        {
            // This is a no-op unless this instance started the server. A server launched elsewhere
            // is not stopped.
            if (!serverStarted)
            {
                return;
            }

            System.out.println("Stopping server process...");

            File processFile = new File(directory + "zero.php.test/logs/zso.pid");

            startStopServerProcess(Commands.ZERO_STOP_SERVER);

            // Delete the file, if it exists

            if (processFile.exists())
            {
                // The file is deleted so the next start waits for a fresh pid file.
                boolean returnCode = processFile.delete();
                if (!returnCode)
                {
                    // A failed delete is only logged, and the server is still marked as stopped.
                    System.err.println("Error deleting process file: " + processFile.getName());
                }
            }

            serverStarted = false;
        }
        catch (Exception exception)
        {
            System.err.println("Exception stopping server " + exception);
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }

        System.out.println("Server process stopped");
    }
}
