/*
 * Runs and watches external processes. startProcess appends a directory to the PATH of a
 * ProcessBuilder, sets JAVA_HOME and starts the process. waitForProcess then echoes the process
 * output to standard output until the process exits, and returns its exit code. forceKillProcess
 * launches the platform kill command for a process id and echoes that command's output in the same
 * polling way.
 */
package phpt.zero;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import phpt.StopBuildDisasterException;

/**
 *  Process manipulation tools.
 */
public final class ProcessUtility extends Thread
{
    private ProcessUtility()
    {
    }
    
    /**
     *  Wait for a process to finish
     *  @param process process instance
     *  @return exit code of process
     */
    public static int waitForProcess( final Process process ) throws StopBuildDisasterException
    {
        try
        {
            // Only the process's standard output is read; error output appears in it only when the
            // builder merged the two streams, as InstallUtility.runInstallTask does with
            // redirectErrorStream.
            InputStream processStream = process.getInputStream() ;
            InputStreamReader inputReader = new InputStreamReader( processStream ) ;
            BufferedReader bufferedReader = new BufferedReader( inputReader ) ;

            Integer returnCode = null ;
            // Drain output until readLine returns null at end of stream, then ask for the exit
            // value; exitValue throws while the process is still running, so the catch sleeps 100
            // ms and the loop retries, with readLine returning null at once.
            while( returnCode == null )
            {
                try
                {
                    String nextInputLine = new String() ;
                    while( nextInputLine != null )
                    {
                        nextInputLine = bufferedReader.readLine() ;
                        if( nextInputLine != null )
                        {
                            System.out.println( nextInputLine ) ;
                        }
                    }

                    returnCode = process.exitValue();
                }
                catch( Exception exception )
                {
                    // Exception when process not finished
                    Thread.sleep( 100 ) ;
                }
            }

            // Read any final messages from output
            String nextInputLine = new String() ;
            // Drains whatever the reader still returns once the exit value is known.
            while( nextInputLine != null )
            {
                nextInputLine = bufferedReader.readLine() ;
                if( nextInputLine != null )
                {
                    System.out.println( nextInputLine ) ;
                }
            }
        }
        catch( Exception exception )
        {
            System.err.println("Exception monitoring process " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
        // The process has already exited by this point, so this returns the same value the loop
        // obtained.
        return process.exitValue() ;
    }   

    /**
     *  Start a process running.
     *  @param processBuilder process builder instance
     *  @param directory directory appended to the process path
     *  @return running process 
     */
    public static Process startProcess( ProcessBuilder processBuilder, String directory )
            throws StopBuildDisasterException
    {
        System.out.println("Starting process [" + directory + "]") ;
        
        try
        {
            Map<String,String> environment = processBuilder.environment() ;

            // Falls back to the key Path when the map has no PATH; the assert below is checked
            // only when the JVM runs with assertions enabled.
            String pathKey = "PATH" ;
            if( !environment.containsKey(pathKey) )
            {
                pathKey = "Path" ;
            }
            assert( environment.containsKey(pathKey) ) ;

            String path = environment.get(pathKey) ;
            // The directory goes after the existing entries, so a command of the same name found
            // earlier on PATH still takes precedence; on Unix, /usr/bin becomes
            // /usr/bin:/opt/zero/.
            path = path + File.pathSeparator + directory  ;
            environment.put(pathKey, path) ;
            
            String javaHome = System.getProperty("java.home") ;
            File javaLocation = new File( javaHome ) ;
            // JAVA_HOME becomes the parent of java.home, so a java.home of /opt/jdk/jre yields
            // /opt/jdk; any JAVA_HOME the environment already had is replaced.
            javaLocation = javaLocation.getParentFile() ;
            environment.put( "JAVA_HOME", javaLocation.getAbsolutePath() ) ;

            // Print selected environment variables for diagnosis.
            Set<String> interestingValues = new HashSet<String>() ;
            interestingValues.add( "ANT_HOME" ) ;
            interestingValues.add( "CLASSPATH" ) ;
            interestingValues.add( "JAVA_HOME" ) ;
            interestingValues.add( pathKey ) ;
            // Only the four names in interestingValues are printed, including whichever PATH key
            // was chosen above.
            for( String variable : environment.keySet() )
            {
                if( interestingValues.contains(variable) )
                {
                    System.out.println( variable + " : " + environment.get(variable) ) ;
                }
            }

            return processBuilder.start( ) ;
        }
        catch( Exception exception )
        {
            System.err.println("Exception starting process " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
    }
    
    /**
     *  Get the command that forcefully kills a process
     *  @param processId system specific id of process
     */
    private static String getKillCommand( int processId )
    {
        // On Windows, taskkill /F ends the process forcibly; elsewhere plain kill sends its
        // default signal.
        if( System.getProperty("os.name").startsWith("Windows") )
        {
            return "taskkill /F /PID " + processId ;
        }
        else
        {
            return "kill " + processId ;
        }
    }
    
    /**
     *  Kill a process from its id.
     *  @param processId process id
     */
    public static void forceKillProcess(int processId) throws StopBuildDisasterException
    {
        Process killProcess = null ;
        Runtime runtime = Runtime.getRuntime() ;

        try
        {
            System.out.println("Stopping server process: " + processId) ;
            // Runtime.exec with a single string splits it on whitespace into the command and its
            // arguments, which is how the strings from getKillCommand are built to be run.
            killProcess = runtime.exec( getKillCommand(processId) ) ;

            InputStream processStream = killProcess.getInputStream() ;
            InputStreamReader inputReader = new InputStreamReader( processStream ) ;
            BufferedReader bufferedReader = new BufferedReader( inputReader ) ;

            Integer returnCode = null ;
            // Same polling scheme as waitForProcess: drain output, then retry exitValue every 100
            // ms until the kill command has finished.
            while( returnCode == null )
            {
                try
                {
                    String nextInputLine = new String() ;
                    while( nextInputLine != null )
                    {
                        nextInputLine = bufferedReader.readLine() ;
                        if( nextInputLine != null )
                        {
                            System.out.println( nextInputLine ) ;
                        }
                    }

                    returnCode = killProcess.exitValue();
                }
                catch( Exception exception )
                {
                    // Exception when process not finished
                    Thread.sleep( 100 ) ;
                }
            }

            // Read associated messages from output
            String nextInputLine = new String() ;
            while( nextInputLine != null )
            {
                nextInputLine = bufferedReader.readLine() ;
                if( nextInputLine != null )
                {
                    System.out.println( nextInputLine ) ;
                }
            }
            
            // The reported code is the kill command's exit status, not that of the stopped
            // process.
            System.out.println("Server process killed [" + returnCode + "]") ;
        }
        catch( Exception exception )
        {
            System.err.println("Exception killing process " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
    }

}
