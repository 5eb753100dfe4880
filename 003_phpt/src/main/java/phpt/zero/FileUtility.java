/*
 * Finds a named file through the java.class.path entries, and copies files byte for byte.
 * locateFileOnClassPath returns the first hit in class path order, or null if none is found.
 * copyFile is package-private and is what DirectoryUtility.copyDirectory uses for each file.
 */
package phpt.zero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import phpt.StopBuildDisasterException;

/**
 *  File management functions
 */
public final class FileUtility
{

    private FileUtility()
    {
    }
    /**
     *  Find a file on the class path
     */
    public static String locateFileOnClassPath(String fileName)
    {
        String classPath = System.getProperty("java.class.path") ;
        String classPathSeparator = System.getProperty("path.separator") ;

        // Each entry is either a directory, searched for fileName directly beneath it, or a file
        // such as an archive, which matches on its path; entries that do not exist are neither and
        // are passed over.
        String[] pathElements = classPath.split(classPathSeparator);
        for( int index = 0 ; index < pathElements.length ; index++ )
        {
            File currentFile = new File(pathElements[index]) ;
            if( currentFile.isDirectory() )
            {
                File checkFile = new File(currentFile.getAbsolutePath() + File.separator + fileName) ;
                if( checkFile.exists() )
                {
                    return checkFile.getAbsolutePath() ;
                }
            }
            else if( currentFile.isFile() )
            {
                String absolutePath = currentFile.getAbsolutePath() ;
                // This is a plain string suffix test, so a fileName of a.jar matches /lib/a.jar
                // and also /lib/data.jar.
                if( absolutePath.endsWith( fileName) )
                {
                    if( currentFile.exists() )
                    {
                        return currentFile.getAbsolutePath() ;
                    }
                }
            }
        }

        return null ;
    }

    /**
     *  Copy a file (binary)
     *  @param sourceFileName full path to file
     *  @param destinationFileName full path to destination file
     */
    static void copyFile(final String sourceFileName, final String destinationFileName) throws StopBuildDisasterException
    {
        InputStream inputStream = null ;
        OutputStream outputStream = null ;

        try
        {
            inputStream = new FileInputStream(sourceFileName) ;
            byte[] buffer = new byte[FILE_COPY_BLOCK_LENGTH] ;

            // An existing destination is overwritten; only IOException is caught, and after
            // logging it is rethrown as StopBuildDisasterException.
            outputStream = new FileOutputStream(destinationFileName) ;
            int bytesRead = 0 ;
            // The loop ends when read returns -1 at end of file.
            while( (bytesRead = inputStream.read(buffer)) >= 0 )
            {
                outputStream.write(buffer, 0, bytesRead) ;
            }
        }
        catch( IOException exception )
        {
            System.err.println("Exception copying file [" + sourceFileName + "] " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
        finally
        {
            phpt.zero.StreamUtility.closeStreams(inputStream, outputStream) ;
        }
    }

    /** File copying block length */
    private static final int FILE_COPY_BLOCK_LENGTH = 1024 ;
}
