package zero.test.util;

import java.io.File;
import java.util.List;

/**
 * Utility for finding files using different search patterns.
 */
public abstract class FileFinder {


  /**
   * Find files using the provided include pattern.
   * 
   * @param rootPath
   *          base path to search
   * @param filePattern
   *          regular expression to use to match files
   * @return a list of path names for the matching files
   */
  public abstract List<String> getFileNames(String rootPath, String filePattern);


  /**
   * Find files using the provided input patterns.
   *
   * @param rootPath
   *          base path to search
   * @param filePatterns
   *          list of regular expressions to use to match files
   * @return a list of path names for the files that match any of the file patterns
   */
  public abstract List<String> getFileNames(String rootPath, List<String> filePatterns);


  /**
   * Creates a path.
   * <p>
   * This method provides a convenient way to create a path to the expense of performance. It handles both Windows and Unix, and can handle
   * as many path elements as needed.
   * 
   * @param elements
   *          arbitrary number of elements of a path
   * @return the platform-specific path constructed from the input arguments
   */
  public static String buildPath(final String... elements) {
    // A separator follows every element, the last one included. For example, ("a", "b") gives
    // "a/b/" on Unix and "a\b\" on Windows.
    StringBuilder b = new StringBuilder();
    // No elements give an empty string, and elements are not trimmed of separators they already
    // carry.
    for (String element : elements) {
      b.append(element);
      b.append(File.separatorChar);
    }
    return b.toString();
  }
}
