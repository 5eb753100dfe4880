package zero.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Buffered reader for UTF-8 encoded files.
 */
public class UTF8FileReader extends InputStreamReader {
  /**
   * @throws java.io.FileNotFoundException         If the named file does not exist, is a directory rather than a regular file, or for some
   *                                               other reason cannot be opened for reading.
   */
  public UTF8FileReader(File file) throws FileNotFoundException, UnsupportedEncodingException {
    // Bytes are buffered before decoding and are always read as UTF-8, whatever the platform
    // default charset; closing the reader closes the file stream.
    super(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
  }

  /**
   * Closing this reader also closes the stream opened on fd.
   */
  public UTF8FileReader(FileDescriptor fd) throws UnsupportedEncodingException {
    super(new BufferedInputStream(new FileInputStream(fd)), "UTF-8");
  }

  public UTF8FileReader(String fileName) throws UnsupportedEncodingException, FileNotFoundException {
    super(new BufferedInputStream(new FileInputStream(fileName)), "UTF-8");
  }
}
