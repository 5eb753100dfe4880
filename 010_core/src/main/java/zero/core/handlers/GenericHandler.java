package zero.core.handlers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

/**
 * Hands an event on to the zone handlers: each one that has a public no-argument method named
 * after the event (stop, requestEnd) gets it called.
 */
public class GenericHandler {

    public GenericHandler() {
    }

    public void onRequestEnd() {
        defaultOnEvent();
    }

    public void defaultOnEvent() {
        String event = GlobalContext.zget("/event/_name");
        for (ZoneHandler zone : GlobalContext.getContext().getZoneRegistry().getZoneHandlers()) {
            Method m;
            try {
                m = zone.getClass().getMethod(event);
            } catch (NoSuchMethodException x) {
                continue;
            }
            try {
                m.invoke(zone);
            } catch (IllegalAccessException x) {
                throw new RuntimeException(x);
            } catch (InvocationTargetException x) {
                throw (x.getCause() instanceof RuntimeException) ? (RuntimeException) x.getCause() : new RuntimeException(x.getCause());
            }
        }
    }
}
