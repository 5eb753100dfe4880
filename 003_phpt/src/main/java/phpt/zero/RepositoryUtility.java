package phpt.zero;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phpt.StopBuildDisasterException;

/**
 * 
 * Utility class for Open Source Repository methods.
 * 
 */
public final class RepositoryUtility
{
    /** Constant for the matcher revision. */
    private static final int MATCHER_REVISION_INDEX = 1;

    /** Constant for the matcher date. */
    private static final int MATCHER_DATE_INDEX = 3;

    /** Constant for the matcher time. */
    private static final int MATCHER_TIME_INDEX = 4;

    /** Input line pattern. */
    private static final Pattern PATTERN =
        Pattern.compile("r(\\d+) \\| (\\S+) \\| (\\S+) (\\S+) .+");

    /** Export update counter. */
    private static final int EXPORT_UPDATE_COUNTER = 100;

    /** Query update counter. */
    private static final int QUERY_UPDATE_COUNTER = 100;

    /** Repository date format. */
    private static final DateFormat REPOSITORY_DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 
     * Class constructor.
     * 
     */
    private RepositoryUtility()
    {
        // Exists only to thwart instantiation
    }

    /**
     * 
     * Copy the error output of a process to System.err on a background thread, then close it.
     * 
     * @param process
     *            - process whose error stream is read
     * 
     */
    private static void drainErrorStream(final Process process)
    {
        Thread drainer = new Thread()
        {
            @Override
            public void run()
            {
                InputStream errorStream = process.getErrorStream();
                try
                {
                    byte[] buffer = new byte[1024];
                    int count;
                    while (-1 != (count = errorStream.read(buffer)))
                    {
                        System.err.write(buffer, 0, count);
                    }
                }
                catch (IOException exception)
                {
                    // Nothing more can be read from the stream
                }
                finally
                {
                    try
                    {
                        errorStream.close();
                    }
                    catch (IOException exception)
                    {
                        // Ignore failure to close
                    }
                }
            }
        };
        drainer.setDaemon(true);
        drainer.start();
    }

    /**
     * 
     * Process a line obtained from repository.
     * 
     * @param inputLine
     *            - line to process
     * 
     * @param checkInMap
     *            - Map to store data
     * 
     * @throws ParseException
     *             for bad data in the input line
     * 
     */
    private static void processLine(final String inputLine, final Map<Date, String> checkInMap)
        throws ParseException
    {
        // The pattern fits the revision header lines printed by "svn log -q", e.g. "r42 | name |
        // <date> <time> <zone> (...)". Group 1 is the revision, group 2 the author, and groups 3
        // and 4 the date and time. Separator lines of dashes do not match and are skipped.
        Matcher matcher = PATTERN.matcher(inputLine);

        if (matcher.find())
        {
            String revision = matcher.group(MATCHER_REVISION_INDEX);
            // Only the date and time tokens are joined for parsing. The zone token is left out, so
            // the value is read in the JVM default time zone. "r42" yields revision "42".
            Date date =
                REPOSITORY_DATE_FORMAT.parse(matcher.group(MATCHER_DATE_INDEX) + " " + matcher
                    .group(MATCHER_TIME_INDEX));

            // The key is the check-in time to the second. Two revisions with the same time keep
            // one entry. The later line's revision replaces the value, and the entry keeps its
            // first position in the LinkedHashMap.
            checkInMap.put(date, revision);

            // This fires when the count reaches 100, 200 and so on. The size does not grow on a
            // duplicate time, so the same count can print again.
            if (0 == checkInMap.size()
                % QUERY_UPDATE_COUNTER)
            {
                // The log lists newest first, so this date is the oldest one read so far.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                System.out.println("Found " + checkInMap.size() + " records as far back as " + dateFormat.format(date));
            }
        }
    }

    /**
     * 
     * Return a Map of check-in history from the repository.
     * 
     * @param repository
     *            repository URL
     * 
     * @param maxRecords
     *            Max records to return
     * 
     * @return Map - check-in history map [all revisions in the order reported by the log]
     * 
     * @throws StopBuildDisasterException
     *             for all process-related errors
     * 
     */
    public static Map<Date, String> getCheckInHistory(final String repository, final int maxRecords)
        throws StopBuildDisasterException
    {
        // A LinkedHashMap keeps the log order, newest first. findRevision depends on that order
        // when it scans for the first earlier date.
        Map<Date, String> checkInMap = new LinkedHashMap<Date, String>();

        // --limit caps the number of entries. -q drops the messages so only header lines come
        // back. --non-interactive keeps svn from waiting on a prompt that nobody can answer.
        String command = "svn log " + repository + " -q --non-interactive --limit " + maxRecords;
        System.out.println("Querying repository [" + command + "]");

        try
        {
            // exec(String) splits the command on whitespace, so the repository argument must not
            // contain spaces.
            Process process = Runtime.getRuntime().exec(command);
            drainErrorStream(process);
            process.getOutputStream().close();

            InputStream processStream = process.getInputStream();
            InputStreamReader inputReader = new InputStreamReader(processStream);
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            Integer returnCode = null;
            // Output is drained to end of stream before the exit code is asked for. exitValue
            // throws while the process is still running, so the loop sleeps 100 ms and tries
            // again.
            while (null == returnCode)
            {
                try
                {
                    // A non-null start value makes the read loop run at least once.
                    String nextInputLine = new String();

                    // Read any remaining lines from the input stream and process them
                    while (null != nextInputLine)
                    {
                        nextInputLine = bufferedReader.readLine();

                        // Skip the end of the stream
                        if (null != nextInputLine)
                        {
                            processLine(nextInputLine, checkInMap);
                        }
                    }

                    returnCode = process.exitValue();
                }
                catch (Exception exception)
                {
                    // If we got here, the process isn't finished
                    Thread.sleep(100);
                }
            }

            // Process has terminated, so ensure we read all remaining lines

            String nextInputLine = new String();

            // Read any remaining lines from the input stream and process them
            while (null != nextInputLine)
            {
                // This read catches any output still buffered after the process has exited.
                nextInputLine = bufferedReader.readLine();

                // Skip the end of the stream
                if (null != nextInputLine)
                {
                    processLine(nextInputLine, checkInMap);
                }
            }

            bufferedReader.close();

            System.out.println("Loaded " + checkInMap.size() + " records from repository");
        }
        catch (Exception exception)
        {
            System.err.println("Exception running process " + exception);
            exception.printStackTrace();
            // Failures from exec, reading or an interrupted sleep all end the build here.
            throw new StopBuildDisasterException(exception);
        }

        return checkInMap;
    }

    /**
     * 
     * Find the revision checked into the repository before the build date in checkInMap.
     * 
     * @param buildDate
     *            Date we need to find an earlier revision for
     * 
     * @param checkInMap
     *            Map of all check-ins
     * 
     * @return String - revision before buildDate
     * 
     * @throws StopBuildDisasterException
     *             for data-related errors
     * 
     */
    public static String findRevision(final Date buildDate, final Map<Date, String> checkInMap)
        throws StopBuildDisasterException
    {
        System.out.println("Locating revision for build date: " + buildDate);

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

        // The scan goes newest first. The first time strictly before buildDate belongs to the
        // latest revision checked in before the build. With check-ins at 12:00, 11:00 and 10:00
        // and a build at 11:00, it returns the 10:00 revision. An equal time is not taken. An
        // empty map goes straight to the exception.
        for (Date currentDate : checkInMap.keySet())
        {
            // Revisions are most recent first, going backwards...
            if (buildDate.compareTo(currentDate) > 0)
            {
                String revision = checkInMap.get(currentDate);
                System.out.println("Previous revision: " + revision + " dated: "
                    + dateFormat.format(currentDate));
                return revision;
            }
        }

        // If we got here, we never found a revision, so throw an exception
        throw new StopBuildDisasterException("No revision found for build!");
    }

    /**
     * 
     * Method to check out a copy from the repository.
     * 
     * @param repository
     *            Repository to use
     * 
     * @param revision
     *            Revision to check out
     * 
     * @param directory
     *            Directory to place files
     * 
     * @throws StopBuildDisasterException
     *             for all process-related errors
     * 
     */
    public static void checkOutRevision(final String repository, final String revision,
        final String directory) throws StopBuildDisasterException
    {
        // Each exported file is reported on one line, as a status character followed by a path.
        String command = "svn export -r " + revision + " " + repository + " " + directory;

        // Clear out the target directory before exporting
        DirectoryUtility.deleteDirectory(directory);

        System.out.println("Exporting repository files [" + command + "]");

        try
        {
            Process process = Runtime.getRuntime().exec(
                new String[] {"svn", "export", "-r", revision, repository, directory});
            drainErrorStream(process);
            process.getOutputStream().close();

            InputStream processStream = process.getInputStream();
            InputStreamReader inputReader = new InputStreamReader(processStream);
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            Integer returnCode = null;
            int totalFilesCopied = 0;
            while (null == returnCode)
            {
                try
                {
                    String nextInputLine = new String();

                    // Read any remaining lines from the input stream and process them
                    while (null != nextInputLine)
                    {
                        nextInputLine = bufferedReader.readLine();

                        // Skip the end of the stream
                        if (null != nextInputLine)
                        {
                            // Only count lines with a full path specification
                            int startPosition = nextInputLine.indexOf(File.separator);
                            // Only lines with the platform separator after the first column count
                            // as files. A file at the top level of the export, or the closing
                            // summary line, is not counted.
                            if (0 < startPosition)
                            {
                                // Drop the status character and trim spaces to obtain path
                                String fileName = nextInputLine.substring(1).trim();

                                ++totalFilesCopied;

                                // Progress is printed every 100 files.
                                if (0 == (totalFilesCopied % EXPORT_UPDATE_COUNTER))
                                {
                                    System.out.println("Exported " + totalFilesCopied
                                        + " files (last file: " + fileName + ")");
                                }
                            }
                        }
                    }

                    returnCode = process.exitValue();
                }
                catch (Exception exception)
                {
                    // If we got here, the process isn't finished

                    Thread.sleep(100);
                }
            }

            // Process has terminated, so ensure we read all remaining lines

            String nextInputLine = new String();

            // Read any remaining lines from the input stream and process them
            while (null != nextInputLine)
            {
                nextInputLine = bufferedReader.readLine();

                // Skip the end of the stream
                if (null != nextInputLine)
                {
                    // Only count lines with a full path specification
                    int startPosition = nextInputLine.indexOf(File.separator);
                    if (0 < startPosition)
                    {
                        // Drop the status character and trim spaces to obtain path
                        String fileName = nextInputLine.substring(1).trim();

                        ++totalFilesCopied;

                        if (0 == (totalFilesCopied % EXPORT_UPDATE_COUNTER))
                        {
                            System.out.println("Exported " + totalFilesCopied + " files (last file: "
                                + fileName + ")");
                        }
                    }
                }
            }

            bufferedReader.close();

            if (0 != returnCode.intValue())
            {
                throw new StopBuildDisasterException("Repository export failed with exit code "
                    + returnCode);
            }

            System.out.println("Exported " + totalFilesCopied + " files from repository");
        }
        catch (Exception exception)
        {
            System.err.println("Exception exporting files " + exception);
            exception.printStackTrace();
            throw new StopBuildDisasterException(exception);
        }
    }
}
