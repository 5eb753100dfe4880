package zero.kernel.context;

/**
 * <p>Defines the global context keys (configuration, temporary and event scoped URIs).</p>
 *
 */
public class GlobalContextURIs {

  //====================================================================================================================
  // Application
  //====================================================================================================================

  public static class App {

    /** Root of the application context. */
    public static final String _self = "/app";
  }

  /**
   * Keys here sit under the read-only /config root. Each nested class repeats its parent path as a
   * full literal instead of building it from the parent's _self, so renaming a segment means
   * editing every constant beneath it; getRelativeUri relies on each child key starting with its
   * parent's _self.
   */
  public static class Config {

    //====================================================================================================================
    // Global context (read only)
    //====================================================================================================================

    /** Root of the configuration context. */
    public static final String _self = "/config";

    /** [service] Store the service name. */
    public static final String name = "/config/name";

    /** [service] Store an array of the service's dependencies (as service names) */
    public static final String dependencies = "/config/dependencies";

    /** [kernel] Store the zero home directory. */
    public static final String zerohome = "/config/zerohome";

    /** [kernel] Store a unique ID that represents the Zero Kernel. */
    public static final String id = "/config/id";

    /** [kernel] Store the Zero Kernel instance incremental number. */
    public static final String instanceNumber = "/config/instanceNumber";

    /** [kernel] Store the root directory. */
    public static final String root = "/config/root";

    /** [kernel] Store the application log directory. */
    public static final String appLogDir = "/config/appLogDir";

    /** [kernel] Store the instance log directory. */
    public static final String instanceLogDir = "/config/instanceLogDir";

    /** [kernel] Store the temporary directory. */
    public static final String tmpDir = "/config/tmpDir";

    /** [kernel] Store the global exit code. */
    public static final String exitCode = "/config/exitCode";

    /** [kernel] Store mime types. */
    public static final String mimeTypes = "/config/mimeTypes";

    /** [kernel] Maximum time a service may take to stop. */
    public static final String maxStopTime = "/config/maxStopTime";

    //====================================================================================================================
    // Json context
    //====================================================================================================================

    public static final class Json {

      /** [_json] Store json's key/paths */
      public static final String _self = "/config/json";

      /** [_json] Map of converters (key=class names | value=json handlers name) */
      public static final String converters = "/config/json/converters";

      /** [_json] Array of string filters applied to encoded json strings */
      public static final String stringFilters = "/config/json/stringFilters";

      /** [_json] String used to indicate a json pretty print */
      public static final String prettyPrint = "/config/json/prettyPrint";
    }

    //====================================================================================================================
    // XML context
    //====================================================================================================================

    public static final class Xml {

      /** [_xml] Store xml's key/paths */
      public static final String _self = "/config/xml";

      /** [_xml] Map of converters (key=class names | value=xml handlers name) */
      public static final String converters = "/config/xml/converters";

      /** [_xml] Map of object-to-dom types (key=class names | value=xml handlers name) */
      public static final String objectToDom = "/config/xml/objectToDom";
    }

    //====================================================================================================================
    // Tasks context
    //====================================================================================================================

    public static final class Tasks {

      /** [_task] Store task's key/paths */
      public static final String _self = "/config/tasks";

      /** [_task] Store default extensions. */
      public static final String defaultExtensions = "/config/tasks/defaultExtensions";

    }

    //====================================================================================================================
    // Java Runtime
    //====================================================================================================================

    public static class Runtime {
      /**
       * Prefix for the JVM's natives, classpath and bootstrap classpath keys.
       */
      public static final String _self = "/config/runtime";

      /** [java] Store Java natives directory. */
      public static final String natives = "/config/runtime/natives";

      /** [java] Store Java class path. */
      public static final String classpath = "/config/runtime/classpath";

      /** [java] Store Java bootstrap class path. */
      public static final String bootstrapClasspath = "/config/runtime/bootstrapClasspath";

    }

    //====================================================================================================================
    // Zero Service Object
    //====================================================================================================================

    public static class ZSO {
      /**
       * Prefix for service object settings; only the Recycle group lives under it.
       */
      public static final String _self = "/config/zso";

      /**
       * Settings that control recycling; the outcome of a recycle is kept separately under
       * /tmp/zso/recycle.
       */
      public static class Recycle {
        public static final String _self = "/config/zso/recycle";

        /** [bool] True to recycle all services in parallel. */
        public static final String inParallel = "/config/zso/recycle/inParallel";

        /** [uint] The time the recycle loop is waiting in millis. */
        public static final String pauseTime = "/config/zso/recycle/pauseTime";
      }
    }
  }

  //====================================================================================================================
  // Temporary (scoped to an event and/or its parent)
  //====================================================================================================================

  public static class Tmp {
    /**
     * Keys under /tmp are scoped to an event and/or its parent rather than being read-only
     * configuration.
     */
    public static final String _self = "/tmp";

    //====================================================================================================================
    // Zero Service Object
    //====================================================================================================================

    public static class ZSO {
      /**
       * Prefix for service object state tied to the current event rather than to configuration.
       */
      public static final String _self = "/tmp/zso";

      /**
       * Matches Config.ZSO.Recycle by path tail only: reason here holds the exit code of one
       * recycle, while the /config branch holds how recycling is run.
       */
      public static class Recycle {
        public static final String _self = "/tmp/zso/recycle";

        /** [int] Zero Kernel recycle exit code. */
        public static final String reason = "/tmp/zso/recycle/reason";

      }

    }

    //====================================================================================================================
    // Task
    //====================================================================================================================

    public static class Task {
      /**
       * Holds per-event task state such as the noMessage flag; configured task defaults live under
       * /config/tasks instead.
       */
      public static final String _self = "/tmp/task";

      /** [bool] Flag that indicates no message can be found. */
      public static final String noMessage = "/tmp/task/noMessage";

    }

  }

  //====================================================================================================================
  // Authorized during an event processing (scoped to the related event)
  //====================================================================================================================

  public static class Event {

    /** Store current event fields. */
    public static final String _self = "/event";

    /** [bool] When true stop event propagation. */
    public static final String done = "/event/done";

    /** [resource] Reference to the task resource. */
    public static final String task = "/event/task";

    /** [path] The event name. */
    public static final String name = "/event/_name";

    /** [path] Reference to the parent event path. */
    public static final String parentPath = "/event/parentPath";

    /** [path] Regular expression or simple pattern used to match the event. */
    public static final String matchedURI = "/event/matchedURI";

    /** [path] The rest of the uri after the event name (e.g: fire(#, "/server/myProperty") => pathInfo = "/myProperty"). */
    public static final String pathInfo = "/event/pathInfo";

    /** [?] Store event resolved handlers (after invokeSequential, invokeParallel... */
    public static final String resolvedHandlers = "/event/resolvedHandlers";

    /** [path] Store the resolving event (for global exceptions). */
    public static final String resolvingEvent = "/event/resolvingEvent";

    /** [?] The current uri processed (see URITemplate). */
    public static final String uri = "/event/uri";

    /** [bool] Flag that indicates a sub task. */
    public static final String subtask = "/event/subTask";

  }


  /**
   * Returns the uri relative to the given parent.
   *
   * @param parent The parent path.
   * @param uri    The uri (e.g: '/parents/event/fire')
   * @return The relative uri (e.g: 'event/fire'), or null if the uri does not start with the parent
   */
  public static String getRelativeUri(String parent, String uri) {
    // The extra 1 skips the separator after the parent, so the result has no leading slash: parent
    // "/parents" (8 chars) and uri "/parents/event/fire" give substring(9) = "event/fire". A uri
    // that does not continue the parent with a separator, an identical one included, gives null.
    return uri.startsWith(parent + "/") ? uri.substring(parent.length() + 1) : null;
  }

}
