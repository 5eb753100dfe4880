package zero.test.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.core.logging.LogHelper;
import zero.test.Messages;
import zero.util.ListFactory;

/**
 * {@link FileFinder} implementation that uses regular expression matching for searching.
 */
public class RegexFileFinder extends FileFinder {

  private static final String CLASS_NAME = RegexFileFinder.class.getCanonicalName();
  
  private static final Logger _logger = Logger.getLogger(CLASS_NAME);
  
  

  @Override
  public List<String> getFileNames(final String rootPath, final String filePattern) {
    // Wrapping the single pattern lets both overloads share one matching path.
    return getFileNames(rootPath, ListFactory.create(new String[] { filePattern }));
  }


  /**
   * Finds file names using a list of regular expressions.
   * 
   * @param rootPath
   *          base path to begin searching
   * @param filePatterns
   *          regular expressions to use to match input includes
   * @return a list of file names, with the root path removed, whose entire file path matches one of the patterns
   */
  @Override
  public List<String> getFileNames(final String rootPath, final List<String> filePatterns) {
    final String METHOD_NAME = "getFileNames";
    
    final List<Pattern> includes = new ArrayList<Pattern>(filePatterns.size());
    Pattern p = null;
    for (String filePattern : filePatterns) {
      // An invalid expression throws here, before any directory is read.
      p = Pattern.compile(filePattern);
      includes.add(p);
      if (_logger.isLoggable(Level.FINE)) {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
            Messages.___2("RegexFileFinder.ADDING", filePattern));
      }
    }
    
    // A root that is missing or is not a directory yields an empty list.
    File root = new File(rootPath);
    if (_logger.isLoggable(Level.FINE)) {
      LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
          Messages.___2("RegexFileFinder.SEARCHING", root.getAbsolutePath()));
    }
    
    final List<String> fileNames = new ArrayList<String>();
    fileWalk(root, new Visitor<File>() {
      @Override
      public void visit(File file) {
        for (Pattern include : includes) {
          String filePath = file.getPath();
          // matches() requires the whole path, as built from rootPath, to match, not just a
          // substring.
          if (!include.matcher(filePath).matches()) {
            if (_logger.isLoggable(Level.FINE)) {
              LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
                  Messages.___2("RegexFileFinder.PATTERN_DOES_NOT_MATCH", include.pattern(), filePath));
            }
            continue;
          }
          if (_logger.isLoggable(Level.FINE)) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, METHOD_NAME, 
                Messages.___2("RegexFileFinder.PATTERN_DOES_MATCH", include.pattern(), filePath));
          }
          // replace() drops every occurrence of rootPath, not only the prefix. With root "a",
          // "a/b/a.txt" becomes "/b/.txt". Without a trailing separator on the root, names keep a
          // leading one.
          fileNames.add(file.getPath().replace(rootPath, ""));
          // Stop at the first match so a file matching several patterns is listed once.
          break;
        }
      }
    });
    
    return fileNames;
  }


  /**
   * Recursively processes all contents of a directory, including sub-directories.
   * <p>
   * The term <i>recursive directory walk</i> comes from the idea that recursion is the most expressive manner to process a recursively
   * structured object (i.e. {@link File}).
   * 
   * @param dir
   *          the directory to process
   * @param visitor
   *          visitor to apply to every file found
   */
  private static void fileWalk(final File dir, final Visitor<File> visitor) {
    final String METHOD_NAME = "fileWalk";

    if (dir.exists() && dir.isDirectory()) {
      File files[] = dir.listFiles();
      // listFiles() returns null on an I/O or permission error, and that directory is then skipped
      // silently.
      if (files == null) {
        return;
      }
      for (File file : files) {
        // Only non-directories reach the visitor, in the order listFiles() returns them.
        if (file.isDirectory()) {
          fileWalk(file, visitor);
        } else {
          visitor.visit(file);
        }
      }
    }
  }

}
