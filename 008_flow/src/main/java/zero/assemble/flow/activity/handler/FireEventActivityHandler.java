/*
 * Fires the event named by the current event's "event" attribute, giving it a copy of the current
 * event's input map as its data. It then stores one value at "/event/result", chosen from the
 * fired event's returned context data or from the URI given by the "resultUri" attribute.
 */
package zero.assemble.flow.activity.handler;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * Handles a flow activity that fires an event
 */
public class FireEventActivityHandler {

	private static final String CLASS_NAME = FireEventActivityHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(FireEventActivityHandler.CLASS_NAME,
			FireEventActivityHandler.class.getPackage().getName() + ".messages");

	@SuppressWarnings("rawtypes")
	public void onFireEventActivity() throws FileNotFoundException, NoSuchMethodException {
		if (FireEventActivityHandler.logger.isLoggable(Level.FINER)) {
			FireEventActivityHandler.logger.entering(FireEventActivityHandler.CLASS_NAME, "onFireEventActivity");
		}
		Map<String, ? extends Object> inputMap = (Map) GlobalContext.zget("/event/inputMap");

		Map<String, Object> eventData = new HashMap<String, Object>();
		// The fired event gets its own copy of the inputs, so its changes to eventData do not
		// reach the current input map; a null input map makes putAll throw.
		eventData.putAll(inputMap);
		String targetEventName = (String) GlobalContext.zget("/event/attributes#event");
		String resultUri = (String) GlobalContext.zget("/event/attributes#resultUri");
		Map<String, Object> contextData =
				 EventEngine.fire(targetEventName, eventData);
		Object outputVariable = null;
		if (resultUri != null) {
			if (resultUri.startsWith("/event/")) {
				// An "/event/..." URI is read from the fired event's returned data, not from the
				// global context, e.g. "/event/total" becomes key "total".
				outputVariable = contextData.get(resultUri.substring("/event".length() + 1));
			} else {
				// Any other URI is read from the global context after the fired event has run.
				outputVariable = GlobalContext.zget(resultUri);
			}
		} else {
			// Without a resultUri attribute the fired event's "result" entry is used, which may be
			// null.
			outputVariable = contextData.get("result");
		}

		GlobalContext.zput("/event/result", outputVariable);

		if (FireEventActivityHandler.logger.isLoggable(Level.FINER)) {
			FireEventActivityHandler.logger.exiting(FireEventActivityHandler.CLASS_NAME, "onFireEventActivity");
		}
	}

}
