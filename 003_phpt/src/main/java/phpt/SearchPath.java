package phpt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The SearchPath handled searching locations for required files.
 */
public final class SearchPath {
  /**
   * Hash map of the path for the file.
   */
  private HashMap<String,String> locatedFiles = new HashMap<String,String> ();
  
  /**
   * Test manager
   */
  private TestManager testManager = null;
  
  /**
   * Hash map of search directories and their file patterns.
   */
  private HashMap<String,ArrayList<String>> searchPath = new LinkedHashMap<String,ArrayList<String>> ();
  
  /**
   * String that identifies that the test file name will have a prefix.
   */
  private final static String SEARCH_PREFIX = "php.net";
  
  /**
   * Create the search path
   */
  public SearchPath (TestManager testManager) {
    // Only stores the manager; search.path is read later through setTestDirectory.
    this.testManager = testManager;
  }
  
  /**
   * Add to the search path. Checks for valid files in the directory search.
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  private void configureSearchFiles () throws StopBuildDisasterException
  {
    // Fills locatedFiles from every section pattern, so later lookups hit the cache instead of the
    // disk.
    String phptDirectory = testManager.getPhptDirectory ();
    try
    {
      for (String currentPath : searchPath.keySet ())
      {
        ArrayList<String> searchFiles = searchPath.get (currentPath);
        int matchingFilesConfigured = 0;
        for (String searchFileName : searchFiles)
        {
          // The pattern is split at its last "/": for "/t/" + "ext/" + "lib/x.inc" the directory
          // is "/t/ext/lib/" and the filter expression is "x.inc".
          String expression = phptDirectory + currentPath + searchFileName;
          int lastIndex = expression.lastIndexOf ("/");
          String directory = expression.substring (0,lastIndex + 1);
          expression = expression.substring (lastIndex + 1);
          File directoryFile = new File (directory);
          
          // Check the searched directory exists.
          if (directoryFile.exists ())
          {
            String [] matchingFiles = directoryFile.list (new FileFilter (expression));
            for (String currentFile : matchingFiles)
            {
              // The key keeps the pattern's own directory part, so a match "x.inc" under pattern
              // "lib/x.inc" is stored as "lib/x.inc", the name searchTestPathForFile looks up.
              lastIndex = searchFileName.lastIndexOf ("/");
              directory = searchFileName.substring (0,lastIndex + 1);
              String fileName = directory + currentFile;
              File targetFile = new File (phptDirectory + currentPath + fileName);
              String targetFileName = targetFile.getCanonicalPath ();
              // The first section that supplies a name wins; later duplicates are not counted.
              if (!locatedFiles.containsKey (fileName))
              {
                locatedFiles.put (fileName,targetFileName);
                if (testManager.isDebug ())
                {
                  System.out.println ("File configured [" + fileName + "," + targetFileName + "]");
                }
                matchingFilesConfigured++;
              }
            }
          }
          // The counter is per section, so this reports only while the section has configured
          // nothing yet.
          if (matchingFilesConfigured == 0)
          {
            System.out.println ("Unnecessary search path [" + currentPath + "," + searchFileName + "]");
          }
        }
      }
    }
    catch (Exception exception)
    {
      System.err.println ("Exception configuring search files");
      exception.printStackTrace ();
      // Any failure while scanning, including an unreadable path, ends the build.
      throw new StopBuildDisasterException (exception);
    }
  }
  
  /**
   * Set the test directory.
   * @param testDirectory Test directory
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate
   */
  public void setTestDirectory (String testDirectory) throws StopBuildDisasterException
  {
    // testDirectory must end with a separator, as setPhptDirectory guarantees.
    String fileName = testDirectory + "search.path";
    try
    {
      // Both maps are cleared before the existence check, so a directory without search.path
      // leaves an empty search path and an empty cache.
      searchPath.clear ();
      File checkFile = new File (fileName);
      locatedFiles.clear ();
      if (!checkFile.exists ())
      {
        return;
      }
      String [] pathContent = FileHandler.readFile (fileName);
      // Patterns before the first header go into this list, which is never stored in the map.
      ArrayList<String> currentList = new ArrayList<String> ();
      for (int index = 0;index < pathContent.length;index++)
      {
        // Lines are trimmed; blank lines and lines starting with "#" are skipped; "[dir]" opens a
        // section; any other line is a pattern for the latest section.
        String currentLine = pathContent [index].trim ();
        if (currentLine.length () > 0)
        {
          if (!currentLine.startsWith ("#"))
          {
            int length = currentLine.length ();
            if (currentLine.startsWith ("[") && currentLine.endsWith ("]"))
            {
              String directoryName = currentLine.substring (1,length - 1).trim ();
              // A trailing separator is added so names can be appended directly, e.g. "[ext/std]"
              // becomes "ext/std" plus the separator.
              if (!directoryName.endsWith ("/") && !directoryName.endsWith ("\\"))
              {
                directoryName += File.separator;
              }
              currentList = new ArrayList<String> ();
              // The map keeps file order, which is the search order; a repeated header replaces
              // the earlier list but keeps its position.
              searchPath.put (directoryName,currentList);
              if (testManager.isDebug ())
              {
                System.out.println ("Test path added [" + directoryName + "]");
              }
            }
            else
            {
              currentList.add (currentLine);
            }
          }
        }
      }
      // Runs only after all sections are read, because configuration walks the whole map.
      configureSearchFiles ();
    }
    catch (Exception exception)
    {
      System.err.println ("Exception reading test path file: " + fileName);
      exception.printStackTrace ();
      throw new StopBuildDisasterException (exception);
    }
  }
  
  /**
   * Search for a file. Files starting with SEARCH_PREFIX will look into the search path files.
   * @param fileName Name of file
   * @return Canonical path
   * @throws StopBuildDisasterException Thrown for known exceptions that cause the process to terminate.
   */
  public String searchTestPathForFile (String fileName) throws StopBuildDisasterException
  {
    boolean prefixRemovedFromFileName = false;
    try
    {
      // The prefix and one following character are removed: "php.net/a.inc" becomes "a.inc".
      if (fileName.startsWith (SEARCH_PREFIX))
      {
        prefixRemovedFromFileName = true;
        fileName = fileName.substring (SEARCH_PREFIX.length () + 1);
      }
      String phptDirectory = testManager.getPhptDirectory ();
      // The cache is checked with the stripped name, so prefixed and plain requests share entries.
      if (locatedFiles.containsKey (fileName))
      {
        return (locatedFiles.get (fileName));
      }
      if (prefixRemovedFromFileName)
      {
        for (String currentPath : searchPath.keySet ())
        {
          ArrayList<String> searchFiles = searchPath.get (currentPath);
          
          // Master search path only
          if (searchFiles.size () == 0)
          {
            File checkFile = new File (phptDirectory + currentPath + fileName);
            if (checkFile.exists ())
            {
              String locatedFileName = checkFile.getCanonicalPath ();
              locatedFiles.put (fileName,locatedFileName);
              return (locatedFileName);
            }
          }
        }
      }
      // If not found, check test directory
      File checkFile = new File (phptDirectory + fileName);
      // Fallback: relative to the PHPT directory, then to the working directory; each hit is
      // cached.
      if (checkFile.exists ())
      {
        String locatedFileName = checkFile.getCanonicalPath ();
        locatedFiles.put (fileName,locatedFileName);
        return (locatedFileName);
      }
      // If not found, check local directory
      checkFile = new File (fileName);
      if (checkFile.exists ())
      {
        String locatedFileName = checkFile.getCanonicalPath ();
        locatedFiles.put (fileName,locatedFileName);
        return (locatedFileName);
      }
    }
    catch (Exception exception)
    {
      System.err.println ("Exception finding file: " + fileName);
      exception.printStackTrace ();
      throw new StopBuildDisasterException (exception);
    }
    // Reached only when no location exists; the stripped name is reported.
    throw new StopBuildDisasterException ("Test file not found [" + fileName + "]");
  }
}
