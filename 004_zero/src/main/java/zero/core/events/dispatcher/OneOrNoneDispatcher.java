/*
 * Narrows the base dispatcher's resolved handlers to at most the first one; an empty result stays
 * empty instead of failing.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.events.HandlerData;

/**
 * Calls the first handler found, if any.
 */
public class OneOrNoneDispatcher extends EventDispatcher {
    public static final OneOrNoneDispatcher INSTANCE = new OneOrNoneDispatcher();

    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        List<HandlerData> handlers = super.resolveHandlers(configuredHandlers, eventData);
        // min(1, size) keeps subList in range: size 0 gives an empty list, and size 3 gives only
        // the first handler.
        return new ArrayList<HandlerData>(handlers.subList(0, Math.min(1, handlers.size())));
    }
}
