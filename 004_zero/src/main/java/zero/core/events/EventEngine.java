package zero.core.events;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneHandler.DataSettlement;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;
import zero.core.selector.Parser;
import zero.core.selector.ResultTuple;

/**
 * Fires events to the handlers registered in /config/handlers, a list of maps:
 * {@code {"events": name or [names], "handler": "a.b.C.class" or a script path,
 * "conditions": condition or [conditions], "instanceData": {...}}}. A handler takes the event when
 * every condition holds: {@code "/uri"} (the key has a value), {@code "/uri == text"} (its text is
 * text) or {@code "/uri =~ template"} (its text matches the URI template of zero.core.selector; the
 * matched part goes to the instance data as matchedPath and matchedURI, the rest as pathInfo, with
 * the named parts). Each fire runs in a fresh /event scope holding the data, the event name
 * (_name) and, while a handler runs, its instance data; the caller's scope is restored after.
 */
public class EventEngine {
    private static final String CLASS_NAME = EventEngine.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static Map<String, Object> fire(String event, Map<String, ? extends Object> data)
            throws FileNotFoundException, NoSuchMethodException {
        return fire(event, data, new EventDispatcher());
    }

    /**
     * @return the event's /event scope after the last handler, holding what the handlers left
     */
    public static Map<String, Object> fire(String event, Map<String, ? extends Object> data, EventDispatcher dispatcher)
            throws FileNotFoundException, NoSuchMethodException {
        ZoneHandler zone = GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
        Map<String, Object> outer = zone.isAvailable() ? zone.deactivate(DataSettlement.RETURN) : null;
        Map<String, Object> scope = new HashMap<String, Object>();
        if (data != null) {
            scope.putAll(data);
        }
        scope.put("_name", event);
        zone.activate(scope);
        try {
            List<HandlerData> handlers = dispatcher.resolveHandlers(configuredHandlers(event), data);
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "fire", "Event {0} to {1}", new Object[]{event, handlers});
            }
            for (HandlerData h : handlers) {
                Map<String, Object> shadowed = new HashMap<String, Object>();
                if (h.handlerInfo.instanceData != null) {
                    for (String key : h.handlerInfo.instanceData.keySet()) {
                        if (scope.containsKey(key)) {
                            shadowed.put(key, scope.get(key));
                        }
                    }
                    scope.putAll(h.handlerInfo.instanceData);
                }
                boolean stop = !dispatcher.invoke(h.handlerInfo) || Boolean.TRUE.equals(scope.get("done"));
                if (h.handlerInfo.instanceData != null) {
                    scope.keySet().removeAll(h.handlerInfo.instanceData.keySet());
                    scope.putAll(shadowed);
                }
                if (stop) {
                    break;
                }
            }
            return scope;
        } finally {
            if (outer != null) {
                zone.activate(outer);
            } else {
                zone.deactivate();
            }
        }
    }

    /**
     * @return the handlers registered for event whose conditions hold, in configuration order
     */
    private static List<HandlerData> configuredHandlers(String event) {
        List<HandlerData> result = new ArrayList<HandlerData>();
        List<Map<String, Object>> entries = GlobalContext.zget("/config/handlers", Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> entry : entries) {
            if (!asList(entry.get("events")).contains(event)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> configured = (Map<String, Object>) entry.get("instanceData");
            Map<String, Object> instanceData = (configured == null) ? null : new HashMap<String, Object>(configured);
            boolean holds = true;
            for (Object condition : asList(entry.get("conditions"))) {
                Map<String, Object> matched = new HashMap<String, Object>();
                if (!(holds = holds((String) condition, matched))) {
                    break;
                }
                if (!matched.isEmpty()) {
                    instanceData = (instanceData == null) ? matched : instanceData;
                    instanceData.putAll(matched);
                }
            }
            if (holds) {
                HandlerInfo info = new HandlerInfo();
                info.handler = (String) entry.get("handler");
                info.instanceData = instanceData;
                result.add(new HandlerData(info));
            }
        }
        return result;
    }

    private static boolean holds(String condition, Map<String, Object> matched) {
        int op = condition.indexOf("=~");
        if (op < 0) {
            op = condition.indexOf("==");
        }
        Object value = GlobalContext.zget((op < 0 ? condition : condition.substring(0, op)).trim());
        if (op < 0 || value == null) {
            return value != null;
        }
        String operand = condition.substring(op + 2).trim();
        if (condition.startsWith("==", op)) {
            return operand.equals(value.toString());
        }
        ResultTuple match = new Parser(operand).parse().match(value.toString());
        if (match.matches()) {
            String matchedPath = (match.getMatchedURI() == null) ? value.toString() : match.getMatchedURI();
            matched.putAll(match.getNamedMatches());
            matched.put("matchedPath", matchedPath);
            matched.put("matchedURI", matchedPath);
            matched.put("pathInfo", match.getPathInfo());
        }
        return match.matches();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object value) {
        return (value == null) ? Collections.emptyList()
                : (value instanceof List) ? (List<Object>) value : Collections.singletonList(value);
    }
}
