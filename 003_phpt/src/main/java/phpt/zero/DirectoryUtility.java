/*
 * Filesystem helpers for deleting, creating and copying directory trees. deleteDirectory empties a
 * directory depth-first before removing it, and createDirectory builds a full path and returns it
 * in absolute form. copyDirectory creates each destination level with createDirectory and copies
 * that level's plain files through FileUtility.copyFile. It then recurses into the subdirectories,
 * passing the same exclusion set down.
 */
package phpt.zero;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;

import phpt.StopBuildDisasterException;

/**
 *  Directory and associated tools
 */
public final class DirectoryUtility
{
    private DirectoryUtility()
    {
    }
    /**
     *  Recursively delete directory
     *  @param fileName name of directory to delete
     *  @return true if deleted
     */
    public static boolean deleteDirectory(String fileName)
    {
        File currentFile = new File(fileName) ;
        // A plain file or a missing path skips the child loop and goes straight to the existence
        // check below.
        if( currentFile.isDirectory() )
        {
            String[] children = currentFile.list() ;
            for( int index = 0 ; index < children.length ; index++ )
            {
                File deleteFile = new File(currentFile, children[index]) ;
                // Each child goes through this same method, so nested directories are emptied
                // bottom-up; the first failure stops the walk and leaves the remaining children in
                // place.
                boolean success = deleteDirectory(deleteFile.getAbsolutePath()) ;
                if( !success )
                {
                    return false ;
                }
            }
        }
        
        // A path that does not exist counts as already deleted and yields true, so calling this on
        // a missing directory is not an error.
        if( currentFile.exists() )
        {
            return currentFile.delete() ;
        }
        
        return true ;
    }
    
    /**
     *  Create a directory
     *  @param directory name of directory to create
     *  @return directory name created
     */
    public static String createDirectory(String directory)
    {
        File directoryFile = new File(directory) ;
        
        // The result of mkdirs is not checked, so an existing directory, or one that could not be
        // created, still returns its absolute path.
        directoryFile.mkdirs() ;
        
        return directoryFile.getAbsolutePath() ;
    }

    /**
     *  Recursively copy the contents of a directory
     *  @param sourceDirectory directory to copy from
     *  @param destinationDirectory directory to copy to
     *  @param excludeNames names of directories to exclude from copy
     */
    public static void copyDirectory( 
        final String sourceDirectory, 
        final String destinationDirectory,
        final Set<String> excludeNames )
        throws StopBuildDisasterException
    {
        createDirectory(destinationDirectory) ;
        System.out.println("Copying tests from [" + sourceDirectory + "] to [" + destinationDirectory + "]") ;
        int totalFilesCopied = 0 ;
        File sourceFile = new File( sourceDirectory ) ;
        
        // A null filter makes listFiles return every entry, so the second pass sees the same
        // entries as the first.
        FileFilter fileFilter = null ;
        
        // Files are copied in a first pass and subdirectories handled in a second, so each level's
        // own files are written before any recursion.
        for( File currentFile : sourceFile.listFiles() )
        {
            if( currentFile.isFile() )
            {
                String currentFileName = currentFile.getName() ; 
                if( currentFileName.startsWith(".") )
                {
                    // skip ".files"
                }
                else
                {
                    FileUtility.copyFile(currentFile.getAbsolutePath(), destinationDirectory + File.separator + currentFileName) ;
                    totalFilesCopied++ ;

                    // The counter is local to each call, so it restarts at zero on every recursive
                    // level; two directories of 150 files each print one progress message apiece.
                    if( (totalFilesCopied % DirectoryUtility.COPY_UPDATE_COUNTER) == 0 )
                    {
                        System.out.println("Copied " + totalFilesCopied + " files") ;
                    }
                }
            }
        }
        System.out.println("Finished copying files [" + totalFilesCopied + "]") ;        
        
        for( File currentDirectory : sourceFile.listFiles(fileFilter) )
        {
            if( currentDirectory.isDirectory() )
            {
                String directoryName = currentDirectory.getName() ;
                // Names starting with a dot are skipped, as are names in excludeNames; the set
                // matches plain directory names, so an excluded name is skipped at any depth, and
                // it never applies to files.
                if( directoryName.startsWith(".") )
                {
                    // skip ".directories"
                }
                else if( excludeNames.contains(directoryName) )
                {
                    // skip
                }
                else
                {
                    String destination = destinationDirectory+ File.separator + directoryName ;
                    copyDirectory( currentDirectory.getAbsolutePath(), destination, excludeNames ) ;
                }
            }
        }
    }    
    
    /** number of files copied for each update */
    private static final int COPY_UPDATE_COUNTER = 100 ;
}
