/*
 * Streams the body of a URL into a local file in 1024-byte blocks, printing a running byte count
 * every 100 blocks. Any failure is logged and rethrown as StopBuildDisasterException. Both streams
 * are handed to StreamUtility.closeStreams whether or not the copy succeeded.
 */
package phpt.zero;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import phpt.StopBuildDisasterException;

/**
 *  Download a file from a URL
 */
public final class FileDownload
{
    private FileDownload()
    {
    }
    
    /**
     *  Download a file
     *  @param address url in string format
     *  @param localFileName name of local file to save download to
     */
    public static void download( String address, String localFileName ) throws StopBuildDisasterException
    {
        InputStream inputStream = null ;
        OutputStream outputStream = null ;
        URLConnection connection = null ;

        try
        {
            URL url = new URL(address) ;
            // The local file is opened before the connection, so it is created or emptied even
            // when the URL cannot be reached.
            FileOutputStream fileOutputStream = new FileOutputStream(localFileName) ;
            outputStream = new BufferedOutputStream(fileOutputStream) ;
            connection = url.openConnection() ;

            inputStream = connection.getInputStream() ;            
            
            byte[] buffer = new byte[FileDownload.DOWNLOAD_BLOCK_SIZE] ;
            int bytesRead = 0 ;
            int bytesWritten = 0 ;
            int blocksRead = 0 ;
            // read may fill less than the whole buffer, so only bytesRead bytes are written and
            // added to the running total.
            while( (bytesRead = inputStream.read(buffer)) != -1 )
            {
                outputStream.write(buffer, 0, bytesRead) ;
                bytesWritten += bytesRead ;
                blocksRead++ ;

                // Progress counts blocks, not bytes: with full 1024-byte reads the first message
                // reports 102400 bytes, while short reads make the reported figure smaller.
                if( (blocksRead % DOWNLOAD_UPDATE_COUNTER) == 0 )
                {
                    System.out.println("Downloaded " + bytesWritten + " bytes") ;
                }
            }
            
            System.out.println("Download finished [" + address + "] " + "to [" + localFileName + "] bytes [" + bytesWritten + "]") ;
        }
        catch( Exception exception )
        {
            System.err.println("Exception downloading file [" + address + "] " + exception) ;
            exception.printStackTrace() ;
            throw new StopBuildDisasterException(exception) ;
        }
        finally
        {
            phpt.zero.StreamUtility.closeStreams(inputStream, outputStream) ;
        }
    }
    
    /** Download block size */
    private static final int DOWNLOAD_BLOCK_SIZE = 1024 ;

    /** Downloaded blocks for each update */
    private static final int DOWNLOAD_UPDATE_COUNTER = 100 ;
}
