/*
 * Writes characters to files or open descriptors as UTF-8 by wrapping a new FileOutputStream in
 * the OutputStreamWriter superclass, with no byte buffering layer; closing the writer closes that
 * stream.
 */
package zero.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Writer for UTF-8 encoded files.
 */
public class UTF8FileWriter extends OutputStreamWriter {
  /**
   * When append is true, output goes after existing content; when false, the file is truncated
   * first.
   */
  public UTF8FileWriter(File file, boolean append) throws IOException {
    super(new FileOutputStream(file, append), "UTF-8");
  }

  public UTF8FileWriter(File file) throws IOException {
    super(new FileOutputStream(file), "UTF-8");
  }

  /**
   * No file is opened here, so only the charset exception is declared.
   */
  public UTF8FileWriter(FileDescriptor fd) throws UnsupportedEncodingException {
    super(new FileOutputStream(fd), "UTF-8");
  }

  public UTF8FileWriter(String fileName, boolean append) throws IOException {
    super(new FileOutputStream(fileName, append), "UTF-8");
  }

  public UTF8FileWriter(String fileName) throws IOException {
    super(new FileOutputStream(fileName), "UTF-8");
  }
}
