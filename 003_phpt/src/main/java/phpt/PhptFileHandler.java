package phpt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for handling the details of where to store the contents of a PHPT file.
 * 
 */
public final class PhptFileHandler 
{
   /**
    * Separate useful contents from a PHPT grouped by the section names.
    */
   private Map<String, String[]> fileContents;

   /**
    * The encoding to be used when reading the file.
    */
   private Charset fileEncoding;

   /**
    * Name of the default PHPT file section.
    */
   private static final String UNKNOWN_SECTION_NAME = "UNKNOWN";
   
   /**
    * Name of the 'FILE' section.
    */
   private static final String FILE_SECTION_NAME = "FILE";
   
   /**
    * Name of the 'FILEEOF' section.
    */
   private static final String FILEEOF_SECTION_NAME = "FILEEOF";

   /**
    * Name of the PHP.ini entry that will be set when the tests are run to equal the value of the script's encoding.
    */
   private static final String SCRIPT_ENCODING_NAME = "unicode.script_encoding";

   /**
    * The name of the encoding to use by default.
    * NOTE: will be used if a PHPT file sets the the script's encoding incorrectly.
    */
   private static final String DEFAULT_SCRIPT_ENCODING = "UTF-8";

   // Getter methods
   /**
    * Getter method for the PHPT file's encoding.
    * @return The <code>Charset</code> to use when reading the file's contents.
    */
   public Charset getFileEncoding()
   {
      return fileEncoding;
   }

   /**
    * Load the named file into this object, splitting the contents by section while determining the actual file encoding to use.
    * @param phptFileName Name of the PHPT file to load.
    * @return Map of <code>String</code> for the section's name to an <code>String[]</code> of the section's contents.
    * @throws StopBuildDisasterException If we can't process this file.
    */
   public Map<String, String[]> loadFile(final String phptFileName) throws StopBuildDisasterException
   {
      // Determine the Charset used by this file.
      fileEncoding = FileHandler.determineCharset(phptFileName);
      // Checked only when assertions are enabled; splitFile reads the file with this charset.
      assert (fileEncoding != null);

      // Get the file contents split into sections.
      fileContents = splitFile(phptFileName);
      String replacement = new String();

      // If we have some file contents tidy the 'FILEEOF' section.
      String [] fileSection = fileContents.get(FILEEOF_SECTION_NAME);

      if(fileSection != null)
      {
         // Create a pattern that will match a carriage return or line feed at the end of a line.
         final Pattern pattern = Pattern.compile("[\r\n]+$");
     
         // Remove any existing carriage return or line feed at the end of each line of file contents.
         for(int index=0; index < fileSection.length; index++)
         {
            String currentLine = fileSection[index];
            // The array is changed in place, so the FILEEOF entry in the map also loses its line
            // endings. The same array then replaces any FILE section.
            fileSection[index] = pattern.matcher(currentLine).replaceAll(replacement);
         }
     
         // Use the fileSection as the new entry for the 'FILE' section.
         fileContents.put(FILE_SECTION_NAME, fileSection);
      }

      return fileContents;
   }

   /**
    * Read a PHP source file (including PHPT files with embedded scripts) and split the file contents based on extracted delimiters.
    * If the INI section sets the script encoding, the file is re-read with that encoding.
    * @param phptFileName - Name of the file to split up.
    * @return A <code>Map</code> of <code>String</code> delimiter names which will have an <code>String[]</code> of file contents for their
    *         corresponding value.
    * @throws StopBuildDisasterException If we can't process this file.
    */
   private Map<String, String[]> splitFile(final String phptFileName) throws StopBuildDisasterException
   {
      // Read the file as the defined encoding type.
      String[] fileContents = FileHandler.readFile(phptFileName, fileEncoding);

      // Look for an INI section that sets the script encoding.
      for(int index=0; index < fileContents.length; index++)
      {
         // Get the next line of the file and trim leading and trailing white space.
         String currentLine = fileContents[index].trim();

         // The FILE section came before any INI section, keep the detected encoding.
         if(currentLine.equals("--" + FILE_SECTION_NAME + "--"))
         {
            // A FILE marker before any INI marker ends the scan, so an encoding set in a later INI
            // section is not used.
            return splitContents(fileContents);
         }
         else if(currentLine.equals("--INI--"))
         {
            // This PHPT file includes an INI section, we might need to customise the script encoding name.
            final Pattern pattern = Pattern.compile("^--([A-Z]+)--$");

            // Look for a line matching the pattern of section markers.
            for(int count=index+1; count < fileContents.length; count++)
            {
               // Trim leading and trailing white space from the current line of the file.
               String findEncoding = fileContents[count].trim();

               // Check if this section line matches the start of the next section.
               Matcher match = pattern.matcher(findEncoding);

               // The INI section ends at the next line matching ^--([A-Z]+)--$. A marker with '_',
               // such as --POST_RAW--, does not match here, so the scan carries on into that
               // section.
               if(match.find())
               {
                  // We have read to the end of the INI section without finding the script encoding.
                  return splitContents(fileContents);
               }
               else
               {
                  // If we have found the script (unicode_script_encoding) encoding.
                  if(findEncoding.startsWith(SCRIPT_ENCODING_NAME))
                  {
                     // startsWith also accepts longer names that begin with
                     // unicode.script_encoding. Example: "unicode.script_encoding = Shift_JIS"
                     // gives Shift_JIS after the trim. The name is never empty, so '=' cannot be
                     // at 0; only a line without '=' is rejected.
                     int startPosition = findEncoding.indexOf("=");

                     if(startPosition > 0)
                     {
                        String encodingName = findEncoding.substring(startPosition + 1);

                        try
                        {
                           // An unknown or illegal name, including an empty one, falls back to
                           // UTF-8 instead of failing.
                           fileEncoding = Charset.forName(encodingName.trim());
                        }
                        catch(Exception exc)
                        {
                           // Fall back to the default encoding.
                           fileEncoding = Charset.forName(DEFAULT_SCRIPT_ENCODING);
                        }

                        // Re-read the file with the correct encoding type.
                        fileContents = FileHandler.readFile(phptFileName, fileEncoding);

                        // Split the file contents by it's sections.
                        return splitContents(fileContents);
                     }
                     else
                     {
                        // The script encoding directive is malformed, stop processing this file.
                        System.err.println("Script encoding not defined correctly!");
                        throw new StopBuildDisasterException(findEncoding);
                     }
                  }
               }
            }
         }
      }

      // Return the data from the files splits by section name.
      return splitContents(fileContents);
   }

   /**
    * Split the file contents based on where it defined sections beginning and ending.
    * @param fileContents The file contents as an array of strings split based on line feeds.
    * @return A map the file content split into sections.
    */
   private Map<String, String[]> splitContents(final String[] fileContents)
   {
      // Split the file contents (for the currently encoding) by it's sections.
      Map<String, String[]> splitContents = new HashMap<String, String[]>();
      // Lines before the first marker go under UNKNOWN. An empty UNKNOWN section is dropped when a
      // marker follows it, and other empty sections are stored as empty arrays.
      String key = UNKNOWN_SECTION_NAME;
      ArrayList<String> currentArray = new ArrayList<String>();
      // find() accepts a marker anywhere in a line, so a content line holding text such as
      // --EXPECT-- also starts a section. Marker names may hold capitals and '_'.
      final Pattern pattern = Pattern.compile("--([A-Z_]+)--");

      // Iterate over all lines of the file, splitting contents by a section header.
      for(int index=0; index < fileContents.length; index++)
      {
         // Check if the current line is a section header.
         Matcher match = pattern.matcher(fileContents[index]);

         if(!match.find())
         {
            // Add this line to the list of file contents.
            currentArray.add(fileContents[index]);
         }
         else
         {
            // Add any pending array contents to the map and clear the list to continue.
            if(!currentArray.isEmpty())
            {
               // If the currentArray has any content, add it to the section data map.
               String[] list = new String[currentArray.size()];
               list = currentArray.toArray(list);
 
               // Trim the array of any leading or trailing blank entries and add it to the data map.
               String[] trimmedList = FileHandler.arrayTrim(list);
               // A repeated section name replaces the earlier contents.
               splitContents.put(key, trimmedList);
               currentArray.clear();
            }
            else if(!key.equals(UNKNOWN_SECTION_NAME))
            {
               // Add an empty array entry for a section without content.
               splitContents.put(key, new String[]{});
            }

            // This is a section beginning, use its name for the following lines.
            key = match.group(1);
         }
      }

      // Add an empty array entry for the last section.
      splitContents.put(key, new String[]{});

      // If the currentArray has any content, add it to the section data map.
      if(!currentArray.isEmpty())
      {
         // The last section is always present: an empty array is stored first and replaced here if
         // lines were collected. Example: a file ending with --EXPECT-- maps EXPECT to an empty
         // array.
         String[] list = new String[currentArray.size()];
         list = currentArray.toArray(list);
 
         // Trim the array of any leading or trailing blank entries and add it to the data map.
         String[] trimmedList = FileHandler.arrayTrim(list);
         splitContents.put(key, trimmedList);
      }

      // Return the statement data.
      return splitContents;
   }

}
