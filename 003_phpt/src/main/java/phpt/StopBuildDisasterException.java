package phpt;

/**
 * Exception thrown when the build needs to be stopped.
 */
public final class StopBuildDisasterException extends Exception
{
  /**
   * Serial version UID.
   */
  static final long serialVersionUID = -2232420097352157330L;

  /**
   * Three forms: no detail, a wrapped cause, or a message such as a path or missing test name.
   */
  public StopBuildDisasterException ()
  {
    super ();
  }

  public StopBuildDisasterException ( Throwable cause )
  {
    super ( cause );
  }

  public StopBuildDisasterException (  String message )
  {
    super ( message );
  }
}
