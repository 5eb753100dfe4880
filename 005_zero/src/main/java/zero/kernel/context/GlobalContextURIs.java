/*
 * Defines the string paths under which the global context stores application, configuration, event
 * and temporary values. Each nested class stands for one path segment: its _self is its parent's
 * _self plus "/" and its own name, and each other field appends one more segment. All fields are
 * static final strings built only from constants, so they are compile-time constants that Java
 * copies into the classes that use them. A changed value therefore reaches those classes only when
 * they are recompiled.
 */
package zero.kernel.context;

public class GlobalContextURIs {

	public static class App {
		public static final String _self = "/" + "app";
	}

	public static class Config {
		public static final String _self = "/" + "config";
		public final static String name = _self + "/" + "name";
		public final static String dependencies = _self + "/" + "dependencies";
		public final static String zerohome = _self + "/" + "zerohome";
		public final static String id = _self + "/" + "id";
		public final static String instanceNumber = _self + "/"	+ "instanceNumber";
		public final static String root = _self + "/" + "root";
		public final static String appLogDir = _self + "/" + "appLogDir";
		public final static String instanceLogDir = _self + "/" + "instanceLogDir";
		public final static String tmpDir = _self + "/" + "tmpDir";
		public final static String exitCode = _self + "/" + "exitCode";
		public final static String mimeTypes = _self + "/" + "mimeTypes";
		public final static String maxStopTime = _self + "/" + "maxStopTime";

		/**
		 * Config.Xml.converters, "/config/xml/converters", is the url the XML converter factory
		 * hands to the shared converter lookup.
		 */
		public final static class Xml {
			public final static String _self = Config._self + "/" + "xml";
			public final static String converters = Xml._self + "/"	+ "converters";
			public final static String objectToDom = Xml._self + "/" + "objectToDom";
		}
		
		public final static class Json {
			public final static String _self = Config._self + "/" + "json";
			public final static String converters = Json._self + "/"	+ "converters";
			public final static String stringFilters = Json._self + "/" + "stringFilters";
			public final static String prettyPrint = Json._self + "/" + "prettyPrint";
		}

		public final static class Tasks {
			public final static String _self = Config._self + "/" + "tasks";
			public final static String defaultExtensions = Tasks._self + "/" + "defaultExtensions";
		}
		
		/**
		 * Inside Runtime the bare _self means Runtime._self, so natives is
		 * "/config/runtime/natives". _self must stay declared first, because a forward reference
		 * by simple name in a static initializer does not compile.
		 */
		public static class Runtime {
			public static final String _self = Config._self + "/" + "runtime";
			public static final String natives = _self + "/" + "natives";
			public static final String classpath = _self + "/" + "classpath";
		}
		
		public static class ZSO {
			public static final String _self = Config._self + "/" + "zso";
			/**
			 * ZSO here resolves to Config.ZSO, giving inParallel the path
			 * "/config/zso/recycle/inParallel".
			 */
			public static class Recycle {
				public static final String _self = ZSO._self + "/" + "recycle";
				public static final String inParallel = _self + "/" + "inParallel";
				public static final String pauseTime = _self + "/" + "pauseTime";
			}
		}
	}

	public static class Event {

		/**
		 * The name field maps to the segment "_name" and subtask maps to "subTask", so a path
		 * segment is not always the field's name.
		 */
		public final static String _self = "/" + "event";
		public final static String done = _self + "/" + "done";
		public final static String task = _self + "/" + "task";
		// the name of the event being fired
		public final static String name = _self + "/" + "_name";
		// The parent path of the event
		public final static String parentPath = _self + "/" + "parentPath";
		// The path info of a request
		public final static String pathInfo = _self + "/" + "pathInfo";
		public final static String resolvedHandlers = _self + "/" + "resolvedHandlers";
		public final static String resolvingEvent = _self + "/" + "resolvingEvent";		
		// the uri
		public final static String uri = _self + "/" + "uri";
		// the subtask
		public final static String subtask = _self + "/" + "subTask";
		

	}
	
	

	public static class Tmp {
		public static final String _self = "/" + "tmp";

		public static class ZSO {
			public static final String _self = Tmp._self + "/" + "zso";

			/**
			 * ZSO here resolves to the nearest enclosing Tmp.ZSO, so reason is
			 * "/tmp/zso/recycle/reason", separate from the Config path of the same shape.
			 */
			public static class Recycle {
				public static final String _self = ZSO._self + "/" + "recycle";
				public static final String reason = _self + "/" + "reason";
			}

		}

	}

	/**
	 * Convenience wrapper which returns null if parent isn't a parent of uri.
	 */
	public static String getRelativeUri(String parent, String uri) {
		// Strips the parent and one separator character: ("/config", "/config/json/prettyPrint")
		// gives "json/prettyPrint". A uri that does not continue parent with a separator,
		// including one equal to parent, gives null.
		return uri.startsWith(parent + "/") ? uri.substring(parent.length() + 1) : null;
	}

}
