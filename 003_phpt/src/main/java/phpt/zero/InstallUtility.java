package phpt.zero;

import java.io.File;
import java.util.ArrayList;

import phpt.FileHandler;
import phpt.StopBuildDisasterException;

/**
 *  Installation utility functions.
 */
public final class InstallUtility
{
    private InstallUtility()
    {
    }

    /**
     *  Download and install a build
     *  @param downloadPage web page where downloads can be found
     *  @param buildName name of build to install
     *  @return directory name of build
     */
    public static String installBuild( String downloadPage, String buildName ) throws StopBuildDisasterException
    {
        String baseName = "zero" ;

        if( !downloadPage.endsWith("/") )
        {
            downloadPage = downloadPage.concat("/") ;
        }
        
        // always remove any previous installation
        File directoryFile = new File(baseName) ;
        String directoryName = directoryFile.getAbsolutePath() ;
        if( directoryFile.isDirectory() )
        {
            boolean returnValue = DirectoryUtility.deleteDirectory(directoryName) ;
            if( !returnValue )
            {
                System.err.println("Could not delete directory: " + directoryName) ;
                throw new StopBuildDisasterException(directoryName) ;
            }
        }

        System.out.println("Downloading build: " + buildName) ;
        
        DirectoryUtility.createDirectory(directoryName) ;
        String fileName = directoryFile.getAbsolutePath() + File.separator + buildName ;
        FileDownload.download(downloadPage + buildName, fileName) ;
        UnzipUtility.unzipFiles(fileName, directoryName) ;
        
        String installationDirectory = directoryName + File.separator + baseName + File.separator ;
        InstallUtility.changePermissions( installationDirectory ) ;

        return installationDirectory ;
    }

    /**
     *  Run a commandline build task.
     *  @param directory tool directory (can be relative)
     *  @param commandLine list of command line options to pass
     *  @param setCurrentDirectory if true, run it from the test application directory
     */
    public static void runInstallTask(String directory, String[] commandLine, boolean setCurrentDirectory)
        throws StopBuildDisasterException
    {
        ArrayList<String> processList = new ArrayList<String>() ;

        File directoryFile = new File(directory) ;   
        if( !directoryFile.isDirectory() )
        {
            System.err.println("Directory not valid: " + directory) ;
            throw new StopBuildDisasterException(directory) ;
        }
        directory = directoryFile.getAbsolutePath() + File.separator ;
        processList.add(directory + InstallUtility.getLaunchCommand()) ;
        for( String currentLine : commandLine )
        {
            processList.add(currentLine) ;
        }
        System.out.print("Command line: ") ;
        for( String currentLine : commandLine )
        {
            System.out.print(currentLine + " ") ;
        }
        String currentDirectory = directory ;
        if( setCurrentDirectory )
        {
            currentDirectory = currentDirectory + "zero.php.test/" ;
        }
        System.out.println() ;

        ProcessBuilder processBuilder = new ProcessBuilder(processList) ;
        processBuilder.redirectErrorStream(true) ;
        File currentDirectoryFile = new File( currentDirectory ) ;
        processBuilder.directory(currentDirectoryFile) ;
        Process process = ProcessUtility.startProcess(processBuilder, directory) ;
        int returnCode = ProcessUtility.waitForProcess(process) ;
        System.out.println("Install task finished [" + returnCode + "]") ;
    }
    
    /**
     *  Fix the permissions of file to be executable
     *  @param directory directory to update
     */
    public static void changePermissions(final String directory) throws StopBuildDisasterException
    {
        try
        {
            String platformName = System.getProperty("os.name") ;
            if( !platformName.startsWith("Windows") )
            {
                String command = "chmod +x " + directory + getLaunchCommand() ;
                System.out.println("Updating permissions: " + command) ;
                Runtime.getRuntime().exec(new String[] { "chmod", "+x", directory + getLaunchCommand() }).waitFor() ;
            }
        }
        catch( Exception exception )
        {
            System.err.println("Exception changing permissions " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
    }
    
    /**
     *  Update the port that the server runs on
     *  @param installationDirectory target installation directory
     *  @param portNumber port to run server on.
     */
    public static void updateServerPort(String installationDirectory, int portNumber) throws StopBuildDisasterException
    {
        File propertyFile = new File( installationDirectory + "zero.php.test/config/zero.config" ) ;
        String propertyFileName = propertyFile.getAbsolutePath() ;
        String[] fileContents = FileHandler.readFile(propertyFileName) ;
        String portSeparator = "/config/http/port" ;
        for( int index = 0 ; index < fileContents.length ; index++ )
        {
            String currentLine = fileContents[index] ;
            if( currentLine.startsWith(portSeparator) )
            {
                fileContents[index] = portSeparator + "=" + portNumber ;
                System.out.println("Server port configured: " + portNumber) ;
                FileHandler.writeFile(propertyFileName, fileContents) ;
            }
        }
    }
     
    /**
     *  Get the name of the startup command to launch this build
     *  @return the build startup file name
     */
    public static String getLaunchCommand()
    {
        String platformName = System.getProperty("os.name") ;

        if( platformName.startsWith("Windows") )
        {
            return "zero.bat" ;
        }
        else // assume unix type
        {
            return "zero" ;
        }
    }

    /**
     *  Get the file extension used by this platform
     *  @return the extension
     */
    public static String getDownloadFileExtension()
    {
        String platformName = System.getProperty("os.name") ;
        if( platformName.startsWith("Windows") )
        {
            return "zip" ;
        }
        else // assume unix type
        {
            return "zip" ; 
        }
    }
}
