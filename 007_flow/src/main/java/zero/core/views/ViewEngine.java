package zero.core.views;

import java.io.Writer;
import java.util.Collections;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.json.Json;

/**
 * Renders the response with the view named at /request/view: "JSON" writes /request/json/output as
 * JSON; any other view is rendered by the handler of the event "render" whose conditions take it
 * (the flow engine's takes "FLOW").
 */
public class ViewEngine {

	public static void render() {
		String view = GlobalContext.zget("/request/view");
		try {
			if ("JSON".equals(view)) {
				if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
					GlobalContext.zput("/request/headers/out/Content-Type", "application/json");
				}
				Writer writer = GlobalContext.zget("/request/writer");
				writer.write(Json.encode(GlobalContext.zget("/request/json/output")));
				writer.flush();
			} else {
				EventEngine.fire("render", Collections.singletonMap("view", view), new OneDispatcher());
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("Can not render the view " + view, ex);
		}
	}
}
