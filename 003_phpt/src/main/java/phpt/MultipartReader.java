package phpt;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads multipart post data line by line through a fixed 5120-byte buffer filled from a
 * PostDataCallback. For each part call getNextPart, then getParameterValue or getFileData; each
 * read carries on from where the last one stopped.
 */
public class MultipartReader {

   private PostDataCallback postDataCallback;
   private CharBuffer charBuffer;
   private byte buffer[];
   private String boundary;
   public static final int BUFFER_SIZE = 5120;
   private final Charset charset = Charset.forName("ISO-8859-1");
   private HashMap<String, String> headerMap;
   private static final String CONTENT_DISPOSITION_FIELD = "content-disposition";
   private static final String CONTENT_TYPE_FIELD = "content-type";
   private static final String DEFAULT_CONTENT_TYPE = "text/plain";
   private String currentName;
   private String currentFilename;

   private MultipartReader(PostDataCallback inPostDataCallback, String inBoundary)
   {
      postDataCallback = inPostDataCallback;
      boundary = inBoundary;
      // Must run before readPastNextBoundary, which reads through charBuffer.
      initialiseBuffers();

      //read past the boundary line preceding the first header so that
      //the next data to be consumed is the header
      readPastNextBoundary();
   }

    /**
     * Creates a reader for the multipart data.
     * @return the reader, or null if the content type holds no boundary
     */
    public static MultipartReader createMultipartReader(PostDataCallback inPostDataCallback, String contentType)
   {
      //Get the boundary value from the content type header
      String extractedBoundary = extractBoundaryFromContentType(contentType);

      //if not found we will be unable to construct a Reader   
      if (extractedBoundary == null)
         return null;

      return new MultipartReader(inPostDataCallback, extractedBoundary);

   }


   /**
    * The returned value will be the boundary value contained in the contentType
    * with two leading hyphen characters prepended, or null if this cannot be found
    */
   private static String extractBoundaryFromContentType(String contentType) {

      // The optional quote is captured, and the backreference needs the same quote just before the
      // end of the string, so boundary="abc" and boundary=abc both give abc. The match runs to the
      // end of the string, so any text after the boundary value becomes part of it.
      final String BOUNDARY_MATCHER_REGEX = "boundary=(\"?)(.*)\\1\\z";
      final int BOUNDARY_GROUP = 2;
      Pattern boundaryPattern = Pattern.compile(BOUNDARY_MATCHER_REGEX, Pattern.CASE_INSENSITIVE);
      StringBuffer boundaryStringBuffer = new StringBuffer();
      // contentType must not be null, because Pattern.matcher throws on null.
      Matcher boundaryMatcher = boundaryPattern.matcher(contentType); 
      if (!boundaryMatcher.find())
         return null;

      // Example: "multipart/form-data; boundary=xyz" yields "--xyz", the form in which boundary
      // lines begin in the body.
      boundaryStringBuffer.append(boundaryMatcher.group(BOUNDARY_GROUP));
      boundaryStringBuffer.insert(0, "--");

      return boundaryStringBuffer.toString();
   }

   private void initialiseBuffers() {
      buffer = new byte[BUFFER_SIZE];
      //read the first chunk 
      int bytesRead = postDataCallback.readPostData(buffer, 0, BUFFER_SIZE);
      //if there is not a full buffer then we need to make a note that
      //there is no more data to fetch..
      if (bytesRead != BUFFER_SIZE) 
         dataFetchComplete = true;

      ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
      // ISO-8859-1 decodes each byte to exactly one char of the same value, so an index into
      // charBuffer is also an index into buffer. getFileData
      // writes raw bytes from buffer at charBuffer positions and relies on this.
      charBuffer = charset.decode(byteBuffer);
      //ensure the position of charBuffer matches the contents
      charBuffer.position(bytesRead);

      //ensure the limit of charBuffer is reset to the current position
      //the limit of a buffer represents the maximum amount of data that
      //can be read/written to a buffer
      charBuffer.flip();
   }

   /**
    * Reads header lines up to the blank line that ends them into a fresh headerMap keyed by
    * lower-cased field name. Returns false at end of data or on a continuation line before any
    * field. Lines matching neither pattern are skipped, and a repeated field keeps its last value.
    */
   private boolean readNextHeader()
   {
      //backslashes in the regexes are escaped for the Java string literals
      final Pattern HEADER_PATTERN = Pattern.compile("\\A([-\\w]+):\\s*(.*)\\z");
      final int FIELD_NAME_GROUP = 1;
      final int VALUE_GROUP = 2;
      final Pattern CONTINUED_HEADER_PATTERN = Pattern.compile("\\A\\s+(.*)\\z");
      final int CONTINUED_VALUE_GROUP = 1;
      String currentLine;
      String currentFieldName = null;
      //create a new HashMap for this header
      headerMap = new HashMap<String, String>();

      while(true) {
         currentLine = getNextLine();

         if (currentLine == null) return false;
         //have finished reading the header contents
         if (currentLine.equals("")) return true;

         //Match the value of the current line against the header pattern
         Matcher headerMatcher = HEADER_PATTERN.matcher(currentLine);
         if (headerMatcher.matches())
         {   
            //Store the current field name as we use this if the next header
            // line has a value that needs to be added to this field
            currentFieldName = headerMatcher.group(FIELD_NAME_GROUP).toLowerCase();
            String value = headerMatcher.group(VALUE_GROUP);
            //put the current value into the map
            headerMap.put(currentFieldName, value.trim());
         }
         //can't read the line so check if it is a continued field
         else
         {
            Matcher continuedHeaderMatcher = CONTINUED_HEADER_PATTERN.matcher(currentLine);
            if (continuedHeaderMatcher.matches())
            {
               String value = continuedHeaderMatcher.group(CONTINUED_VALUE_GROUP);
               //this should have been populated if a proper header exists
               if (currentFieldName == null)
                  return false;
               //get the existing contents
               String existingContents = headerMap.get(currentFieldName);
               // A continuation is trimmed and appended with no separator, so "form-data;"
               // followed by "  name=\"a\"" gives "form-data;name=\"a\"".
               headerMap.put(currentFieldName, existingContents + value.trim());
            }
         }
      }
   }

   
   /**
    * Field initializers run before the constructor body, so this false is in place before
    * initialiseBuffers may set it to true.
    */
   private boolean dataFetchComplete = false;

   /**
    * Moves the unread data to the start of the buffer and reads more post data after it.
    * @return false if all data has already been fetched
    */
   private boolean fillBuffer() {
      if (dataFetchComplete) return false;
      //amount of data not yet consumed
      int sizeRemainingInByteBuffer = charBuffer.limit() - charBuffer.position();
      //we need to move beyond the limit so that the charBuffer is fully utilised
      //a final .flip() is performed to reposition the limit 
      int numBytesToRead;    

      // charBuffer positions equal buffer indices, so the unread bytes start at position().
      // Example: limit 5120 and position 5000 move 120 bytes to the front and ask for 5000 more.
      if (sizeRemainingInByteBuffer > 0)
         //the unconsumed data is copied to the beginning of the buffer
         System.arraycopy(this.buffer, charBuffer.position(), buffer, 0, sizeRemainingInByteBuffer);
      
      numBytesToRead = BUFFER_SIZE - sizeRemainingInByteBuffer;
      // A short read is taken as end of data, and no further reads are attempted after it.
      int bytesRead = postDataCallback.readPostData(buffer, sizeRemainingInByteBuffer, numBytesToRead);
      //check if the entire buffer was filled
      if (bytesRead  < numBytesToRead)
         dataFetchComplete = true;
      
      // The whole array is decoded again. Setting the position and then flipping makes the limit
      // the count of valid bytes and the position 0, so after a refill the unread data always
      // starts at index 0.
      charBuffer = charset.decode(ByteBuffer.wrap(buffer));
      charBuffer.position(sizeRemainingInByteBuffer + bytesRead);
      charBuffer.flip();

      return true;
   }

   /**
    * 
    * @return true if read next boundary line
    */
   private boolean readPastNextBoundary()
   {
      String line;
      // contains, not equals, so the closing "--boundary--" line, or any line holding the boundary
      // text, also stops the scan.
      do {
         line = getNextLine();
         if (line == null) return false;
      }
      while(!line.contains(boundary));
     
      return true;
   }

   /**
    * This method handles the task of retrieving a single line of data from the
    * CharBuffer. A line must be delimited by '\n\" anything less than that will
    * be returned as null or the remainder of the buffer if the \n will never be 
    * found.
    */
   private String readLineFromBuffer()
   {
      Pattern newLinePattern = Pattern.compile("\n");
      // subSequence and the relative indexes used later count from the current position, not from
      // the start of the buffer.
      Matcher newLineMatcher = newLinePattern.matcher(charBuffer.subSequence(0, charBuffer.remaining()));
      StringBuffer returnStringBuffer;
      
      if (newLineMatcher.find()) {
         // end() is just past the '\n'. The line excludes it and one trailing '\r'. Example:
         // "ab\r\ncd" returns "ab" and moves the position by 4.
         int newLineIndex = newLineMatcher.end();

         returnStringBuffer =
                      new StringBuffer(charBuffer.subSequence(0, newLineIndex - 1));
         //have now got the full line up to (and not including) the \n
         //however, might have a blank space to clean up so check for \r
         if (returnStringBuffer.length() > 0 &&
                     (returnStringBuffer.charAt(returnStringBuffer.length() - 1) == '\r'))
            //remove the dodgy \r character
            returnStringBuffer.deleteCharAt(returnStringBuffer.length() - 1);

         //move the charBuffer past the line and its \n
         charBuffer.position(charBuffer.position() + newLineIndex);
         return returnStringBuffer.toString();
      }
      else
      {
         // Position is 0 only at the start or right after fillBuffer. Text with no '\n' is
         // returned as a line only then, so a line longer than the buffer comes back in pieces.
         // Otherwise null asks the caller to refill.
         if (charBuffer.position() == 0 && charBuffer.hasRemaining()) {
            String returnString = charBuffer.toString();
            charBuffer.position(charBuffer.limit());
            return returnString;
         }
         return null;
      }

   }

   private String getNextLine() {

      String returnString = readLineFromBuffer();

      // Only one refill is tried. Trailing data without a '\n' is dropped once all post data is
      // fetched, unless it is read at position 0.
      if (returnString == null) {
         if (fillBuffer())
            returnString = readLineFromBuffer();
         else
            return null;
      }

      return returnString;
   }

   /**
    * Reads the header of the next part and records its name and file name.
    * @return false if no valid part header could be read
    */
   public boolean getNextPart(){
      // The lookbehind keeps the name pattern from matching inside filename="...". Example:
      // form-data; name="up"; filename="a.txt" gives name up and filename a.txt. Empty quoted
      // values do not match.
      final Pattern NAME_PATTERN = Pattern.compile("(?<!file)name=\"([^\"]+)\"");
      final Pattern FILENAME_PATTERN = Pattern.compile("filename=\"([^\"]+)\"");

      if (!readNextHeader())
         return false;

      String contentDisposition = headerMap.get(CONTENT_DISPOSITION_FIELD);

      if (contentDisposition == null)
         return false;

      // Reset so values from the previous part never carry over when this header lacks them.
      currentName = null;
      currentFilename = null;
      Matcher nameMatcher = NAME_PATTERN.matcher(contentDisposition);
      if (nameMatcher.find())
         currentName = nameMatcher.group(1);
      // A part with a filename but no name is still accepted; a part with neither is rejected.
      Matcher filenameMatcher = FILENAME_PATTERN.matcher(contentDisposition);
      if (filenameMatcher.find())
         currentFilename = filenameMatcher.group(1);
      else if (currentName == null) return false;

      return true;
   }

   public boolean isParameterPart()
   {
      return ((currentName != null) && (currentFilename == null));
   }

   /**
    * Also true before any part is read and whenever name and filename are both null.
    */
   public boolean isFilePart() { return !isParameterPart(); }

   public String getName() {
      return currentName;
   }

   public String getFileName() {
      return currentFilename;
   }

   public String getParameterValue() {
      assert (currentName!=null);

      StringBuffer value = new StringBuffer();
      boolean firstLine = true;
      // Lines are joined with CRLF, so a value "a" CRLF "b" comes back as "a" CRLF "b". The line
      // holding the boundary is consumed, which leaves the reader at the next part's header.
      while(true) {
         String line = getNextLine();
         if ((line == null) || (line.contains(boundary)))
            return value.toString();
         else {
            if (!firstLine)
               value.append("\r\n");
            value.append(line);
            firstLine = false;
         }
      }
   }

   public String getContentType() {
      // headerMap is set only by readNextHeader, so call this after getNextPart.
      String returnValue =  headerMap.get(CONTENT_TYPE_FIELD);

      //the default content type is text/plain
      if (returnValue == null)
         returnValue = DEFAULT_CONTENT_TYPE;

      return returnValue;
   }

   /**
    * Writes the data of the current file part to the output stream.
    * @param maxFileSize maximum number of bytes allowed, 0 for no limit
    * @return false if the limit was exceeded or the data could not be written
    */
   public boolean getFileData(OutputStream outputStream, int maxFileSize) {

      String endOfFileBoundary;

      // The data ends at the '\n' (or a '\r' just before it) that begins the boundary line, so a
      // match starts at that '\n'.
      endOfFileBoundary = '\n' + boundary;
      //matches the boundary line that ends the file data
      //if the limit is reached then false is returned
      Pattern boundaryPattern = Pattern.compile(Pattern.quote(endOfFileBoundary));
      Matcher boundaryMatcher;
      //the token position
      int sizeToRead; 
      int totalSizeRead = 0;
      char charToMatch;
      
      try
      {
         do {

            boundaryMatcher =
                             boundaryPattern.matcher(charBuffer.subSequence(0, charBuffer.remaining()));

            if (boundaryMatcher.find()) {
               // A match at index 0 means an earlier pass already wrote everything before the
               // boundary.
               sizeToRead = boundaryMatcher.start();
               if (sizeToRead > 0 && charBuffer.charAt(sizeToRead - 1) == '\r')
                  sizeToRead--;
               //the boundary that ends the multipart is at the beginning of the
               //charBuffer so we are fully parsing this file! 
               if (sizeToRead == 0)
                  break;
            }
            else
            {
               sizeToRead = charBuffer.remaining();
               charToMatch = endOfFileBoundary.charAt(0);
               //iterate through last few byte looking for character that starts
               //the boundary. Discard from that boundary along with any remaining
               //data. We assume that the remaining data (the contents of the fileEOF section)
               //is smaller than the buffer size.
               int searchDistance = endOfFileBoundary.length();
                    if (searchDistance > charBuffer.remaining()) searchDistance = charBuffer.remaining();
                     for (int i = 0; i < searchDistance; i++) {
                        int relativeIndex = charBuffer.limit()-1 - i - charBuffer.position();
                        if (charBuffer.charAt(relativeIndex) ==  charToMatch) {
                           //now know where this data's end is
                           sizeToRead = relativeIndex;
                           break;
                        }
                     }
                     if (sizeToRead > 0 && charBuffer.charAt(sizeToRead - 1) == '\r')
                        sizeToRead--;
            }

            // The limit is checked before writing, so the output never exceeds maxFileSize, but
            // bytes already written stay in the stream. Example: a limit of 1000 with 900 written
            // and 200 pending returns false with 900 written.
            if ((maxFileSize != 0) && ((totalSizeRead + sizeToRead) > maxFileSize))
               return false;
            //the data to be consumed is found in buffer at charBuffer.position()
            outputStream.write(buffer, charBuffer.position(), sizeToRead);
            charBuffer.position(charBuffer.position() + sizeToRead);
            totalSizeRead += sizeToRead;
            // Once all data is fetched the loop works on what is still buffered, and stops when
            // nothing more can be written.
            if (!fillBuffer() && sizeToRead == 0)
               return false;

         }
         while(true);

      }
      catch (Exception e)
      {
         // Any exception from writing or scanning returns false, with the reader left inside the
         // part.
         return false;
      }
      //removes any final content - but this is the end of file so shouldn't
      //be important
      readPastNextBoundary();

      return true;
   }

}
