/*
 * Maps zone names to ZoneHandler instances. The root handler under the empty name and an activated
 * config handler are created eagerly. Other handlers are built lazily by reflection from the
 * config zone's zoneHandlers entry. A String entry is a class name whose String constructor
 * receives the zone name. A Map entry supplies the class under "class" and is passed, with the
 * zone name added, to the class's Map constructor. New handlers are published by copying the map
 * and swapping a volatile reference, so readers take no lock while loadHandler itself is
 * synchronized.
 */
package zero.core.context.zones;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.zones.support.RootZoneHandler;
import zero.core.logging.LogHelper;

public class ZoneRegistry {
    private static final String CLASS_NAME = ZoneRegistry.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * Never changed after construction except by replacement, so an unsynchronized read sees
     * either the old or the new complete map.
     */
    private volatile Map<String, ZoneHandler> _handlerMap = null;
    private boolean _isInitialized = false;


    public ZoneRegistry() {
        _handlerMap = new HashMap<>(2);
        _handlerMap.put("", new RootZoneHandler(this));

        ZoneHandler configZone = new ConfigZoneHandler();
        _handlerMap.put("config", configZone);
        // need this to initialize zone Handler config map
        configZone.activate();
    }

    protected Map<String, Object> getZoneHandlerConfigMap() {
        Map<String, Object> _zoneHandlerConfigMap = null;
        ZoneHandler zoneHandler = _handlerMap.get("config");
        Object zoneHandlers = zoneHandler.get("zoneHandlers");
        // A missing zoneHandlers entry yields an empty map, so every lookup finds no
        // configuration.
        if (zoneHandlers == Context.NO_VALUE) {
            _zoneHandlerConfigMap = Collections.emptyMap();
        } else {
            _zoneHandlerConfigMap = (Map) zoneHandlers;
        }

        return _zoneHandlerConfigMap;
    }

    public ZoneHandler getZoneHandler(String contextName) {
        ZoneHandler handler = _handlerMap.get(contextName);

        if (handler == null) {
            // A name with no handler and no configuration leaves the handler null, which is logged
            // at FINE.
            handler = loadHandler(contextName, getZoneHandlerConfigMap().get(contextName));
        }

        if ((handler == null) && (logger.isLoggable(Level.FINE)))
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadHander",
                    "Zone handler not found: {0}", new Object[]{contextName});

        return handler;
    }

    public List<ZoneHandler> getZoneHandlers() {
        List<ZoneHandler> list = new ArrayList<ZoneHandler>();

        Map<String, Object> handlerCfgMap = getZoneHandlerConfigMap();
        for (Map.Entry<String, Object> entry : handlerCfgMap.entrySet()) {
            // Loads every configured handler first, so the returned snapshot includes them and not
            // only the ones already requested.
            loadHandler(entry.getKey(), entry.getValue());
        }

        list.addAll(_handlerMap.values());
        return list;
    }

    protected void initializeHandlerMap() {
        if (!_isInitialized) {
            for (Map.Entry<String, Object> entry : getZoneHandlerConfigMap().entrySet()) {
                loadHandler(entry.getKey(), entry.getValue());
            }

            _isInitialized = true;
        }
    }

    /**
     * Re-reads the current map under the lock, so two threads asking for the same zone build only
     * one handler.
     */
    protected synchronized ZoneHandler loadHandler(String zone, Object data) {
        Map<String, ZoneHandler> oldHandlers = _handlerMap;
        ZoneHandler handler = oldHandlers.get(zone);

        if ((handler == null) && (data != null)) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Attempting to load " + zone + " with data:" + data);
            }

            try {
                Class<?> c = null;
                if (data instanceof String) {
                    c = Class.forName((String) data);
                    handler = loadHandler(c, zone, String.class);
                } else if (data instanceof Map) {
                    Map<String, Object> context = (Map<String, Object>) data;
                    // A map without a "class" entry passes null to Class.forName, whose
                    // NullPointerException propagates.
                    String classname = (String) context.get("class");
                    c = Class.forName(classname);

                    // add zone name to the context
                    context.put("zone", zone);
                    try {
                        // A failure here is logged and leaves the handler null, so nothing is
                        // registered; on the String path the RuntimeException propagates instead.
                        handler = loadHandler(c, context, Map.class);
                    } catch (Exception e) {
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandler", "Missing constructor(Map)", e);
                    }
                }

                if (handler != null) {
                    // Copy-on-write: the new map is complete before the volatile write publishes
                    // it.
                    HashMap<String, ZoneHandler> newHandlers = new HashMap<>(oldHandlers);
                    newHandlers.put(zone, handler);
                    _handlerMap = newHandlers;

                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Loaded " + zone + " handler:" + handler);
                    }
                }

            } catch (ClassNotFoundException e) {
                // An unknown class name surfaces as an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        return handler;
    }

    /**
     * Looks up a public constructor taking exactly arg's type and invokes it; any reflective
     * failure, including an exception thrown by the constructor, is wrapped with the class and
     * argument names.
     */
    private ZoneHandler loadHandler(Class<?> c, Object val, Class<?> arg) {
        ZoneHandler handler = null;
        try {
            Constructor<?> ctor = c.getConstructor(arg);
            handler = (ZoneHandler) ctor.newInstance(val);
        } catch (Exception e) {
            throw new RuntimeException(c.getCanonicalName() + " missing constructor with " +
                    arg.getCanonicalName(), e);
        }

        return handler;
    }
}
