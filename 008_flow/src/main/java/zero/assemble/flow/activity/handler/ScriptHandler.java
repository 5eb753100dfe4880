/*
 * Runs a script activity whose file attribute names a script under app/scripts. The inputs are
 * first passed through the inherited validateInputDataTypes, and the returned map is copied entry
 * by entry into the /event zone. A name ending in ".groovy" runs through GroovySupport, with the
 * inputs placed at BINDINGS_URI only for that run and the script's return value stored at
 * "/event/result". Any other file is resolved through FileServerResolver, and the interpreter of
 * the resolved handler is invoked.
 */
package zero.assemble.flow.activity.handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.fileserver.FileServerResolver;
import zero.core.groovysupport.GroovySupport;
import zero.core.interpreter.Interpreter;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * Handles a flow activity implemented as a script. It performs all work for the
 * activity
 */
public class ScriptHandler extends BaseHandler {

	private static final String CLASS_NAME = ScriptHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(ScriptHandler.CLASS_NAME,
			ScriptHandler.class.getPackage().getName() + ".messages");

	private static final String ATTRIBUTE_NAME_FILE = "file";

	/**
	 * Holds the activity inputs only while a Groovy script runs, and is deleted afterwards.
	 */
	public static final String BINDINGS_URI = "/request/flow/groovyBindings";

	public void onScriptActivity() throws FileNotFoundException, NoSuchMethodException {
		if (ScriptHandler.logger.isLoggable(Level.FINER)) {
			ScriptHandler.logger.entering(ScriptHandler.CLASS_NAME, "onScriptActivity");
		}
		String scriptFileName = (String) GlobalContext.zget("/event/attributes#file");
		// -- check if the script file exists
		File scriptFile = VDirectory.getVFile("app/scripts/" + scriptFileName);
		// A null virtual file means the script does not exist, so the activity fails before any
		// inputs are validated or copied.
		if (scriptFile == null) {
			throw new FlowException("Script file is not found: " + "app/scripts/" + scriptFileName);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> inputs = (Map<String, Object>) GlobalContext.zget("/event/inputMap");
		// The validated map replaces the raw inputs for every later step.
		inputs = validateInputDataTypes(scriptFileName, inputs);
		populateInputDataIntoEventZone(inputs);
		// The pattern needs at least one character before ".groovy", so a file named just
		// ".groovy" takes the interpreter branch.
		if (scriptFileName.matches("(.+)\\.groovy")) {
			GlobalContext.zput(BINDINGS_URI, inputs); // place the activity inputs data here
			try {
				Object result = GroovySupport.invokeScript(scriptFile);
				GlobalContext.zput("/event/result", result);
			} finally {
				// Runs even when the script throws, so the bindings never outlive this activity's
				// run.
				GlobalContext.zdelete(BINDINGS_URI);
			}
		} else {
			HandlerData data = FileServerResolver.getResolveHandler("/app/scripts", scriptFileName);
			// When no handler resolves, nothing runs and "/event/result" is left untouched.
			if (data != null) {
				final Interpreter interpreter = data.handlerInfo.interpreter;

				if (interpreter != null) {
					interpreter.invoke(data.handlerInfo);
				} else {
					throw new RuntimeException("No interpreter found for script app/scripts/" + scriptFileName);
				}
			}
		}

		if (ScriptHandler.logger.isLoggable(Level.FINER)) {
			ScriptHandler.logger.exiting(ScriptHandler.CLASS_NAME, "onScriptActivity");
		}
	}

	/**
	 * Populate data information into /event URI zone.
	 * @param inputs Activity inputs.
	 */
	private void populateInputDataIntoEventZone(Map<String, Object> inputs) {
		// Each input key becomes its own URI, e.g. key "amount" is stored at "/event/amount"; a
		// failing put is logged with its key and value and rethrown, leaving earlier entries
		// already stored.
		for (Entry<String, Object> entry : inputs.entrySet()) {
			try {
				GlobalContext.zput("/event/" + entry.getKey(), entry.getValue());
			} catch (RuntimeException ex) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "populateInputDataIntoEventZone",
						"INVALID_INPUT_OF_SCRIPT", new Object[] { entry.getKey(), entry.getValue() }, ex);
				throw ex;
			}
		}
	}

}
