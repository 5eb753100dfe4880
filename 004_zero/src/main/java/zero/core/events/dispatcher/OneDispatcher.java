/*
 * Narrows the base dispatcher's result, configured handlers or those posted by a resolveHandlers
 * event, to the first one. An empty result is a FileNotFoundException naming /event/_name. The
 * dispatcher has no state of its own, so the shared INSTANCE can serve every caller.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;

/**
 * Calls exactly one handler: the first one found; none is a FileNotFoundException.
 */
public class OneDispatcher extends EventDispatcher {
    public static final OneDispatcher INSTANCE = new OneDispatcher();

    public OneDispatcher() {
    }

    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        List<HandlerData> handlers = super.resolveHandlers(configuredHandlers, eventData);
        if (handlers.isEmpty()) {
            throw new FileNotFoundException("No handler for event " + GlobalContext.zget("/event/_name"));
        }
        // Copies the one-element subList view so the caller gets an independent list.
        return new ArrayList<HandlerData>(handlers.subList(0, 1));
    }
}
