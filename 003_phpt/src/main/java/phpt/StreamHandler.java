package phpt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A thread that reads a stream to the console or into an array.
 */
public final class StreamHandler extends Thread {
  /**
   * Result from stream.
   */
  private String [] result;
  
  /**
   * Flag to indicate complete.
   */
  private boolean finished = false;
  
  /**
   * Parent object.
   */
  private Object parent;
  
  /**
   * Input stream for the output process.
   */
  private InputStream inputStream;
  
  /**
   * Prefix for console output.
   */
  private String type;
  
  /**
   * Destination of the read output.
   */
  private int whereto;
  
  /**
   * Character set to use.
   */
  private Charset charSet;

  /**
   * Write to console
   */
  public final static int TO_CONSOLE = 1;
  
  /**
   * Write to memory
   */
  public final static int TO_ARRAYLIST = 2;
  
  /**
   * Constructor for the class.
   * @param parent Parent object
   * @param inputStream Input stream
   * @param type Type of reading
   * @param charSet Character set
   */
  StreamHandler (Object parent,InputStream inputStream,String type,Charset charSet)
  {
    this.parent = parent;
    this.inputStream = inputStream;
    this.type = type;
    // The console form prints each line with the type prefix and never fills result.
    whereto = TO_CONSOLE;
    this.charSet = charSet;
  }
  
  /**
   * Constructor for the class.
   * @param parent Parent object
   * @param inputStream Input stream
   * @param charSet Character set
   */
  StreamHandler (Object parent,InputStream inputStream,Charset charSet)
  {
    this.parent = parent;
    this.inputStream = inputStream;
    // The array form leaves type unset; it is read only on the console path.
    whereto = TO_ARRAYLIST;
    this.charSet = charSet;
  }
  
  /**
   * Get the result.
   * @return Result
   */
  public String [] getResult ()
  {
    // Null until run completes on the array path, and always null on the console path.
    return (result);
  }
  
  /**
   * Run the thread.
   */
  @Override
  public void run ()
  {
    // The destination was fixed by the constructor used.
    if (whereto == TO_CONSOLE)
    {
      readToConsole ();
    }
    else if (whereto == TO_ARRAYLIST)
    {
      result = readToArray ();
    }
    // Notify parent.
    synchronized (parent)
    {
      // finished is set and notify sent while holding the parent's monitor, so a parent waiting on
      // that object wakes after the flag is set; notify wakes only one waiter.
      finished = true;
      parent.notify ();
    }
  }
  
  /**
   * Has the thread finished?
   * @return Yes/No
   */
  public boolean isFinished ()
  {
    return (finished);
  }
  
  /**
   * Write the stream to the console.
   */
  public void readToConsole ()
  {
    try {
      // The console path uses charSet, or the platform default when it is null, and does not close the
      // stream.
      InputStreamReader inputStreamReader = (charSet == null) ? new InputStreamReader (inputStream) : new InputStreamReader (inputStream,charSet);
      BufferedReader bufferedReader = new BufferedReader (inputStreamReader);
      String line = null;
      while ((line = bufferedReader.readLine ()) != null) {
        System.out.println (type + "> " + line);
      }
    }
    catch (IOException exception)
    {
      exception.printStackTrace ();
    }
  } 
  
  /**
   * Read the stream to an array.
   */
  public String [] readToArray ()
  {
    ArrayList<String> contents = new ArrayList<String> ();
    try {
      InputStreamReader inputStreamReader = null;
      // A null charSet means the platform default.
      if (charSet == null)
      {
        inputStreamReader = new InputStreamReader (inputStream);
      }
      else
      {
        inputStreamReader = new InputStreamReader (inputStream,charSet);
      }
      BufferedReader bufferedReader = new BufferedReader (inputStreamReader);
      String line = null;
      boolean eof = false;
      while (!eof)
      {
        line = bufferedReader.readLine ();
        if (line == null)
        {
          eof = true;
        }
        else
        {
          contents.add (line);
        }
      }
      bufferedReader.close ();
    }
    catch (IOException exception)
    {
      // After an I/O error the lines read so far are still returned; the result is never null.
      exception.printStackTrace ();
    }
    return (contents.toArray (new String [0]));
  }  
}
