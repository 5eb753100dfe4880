package zero.core.groovysupport.bindings;

import groovy.lang.Binding;

import java.util.Map;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;

/**
 * A binding over a map of variables. With the event fallback, a name that is not in the map is
 * read from the current /event scope (a script handler sees the event's data as variables).
 */
public class GroovySupportBinding extends Binding {
    private final boolean _eventFallback;

    public GroovySupportBinding(Map<String, Object> variables, boolean eventFallback) {
        super(variables);
        _eventFallback = eventFallback;
    }

    @Override
    public Object getVariable(String name) {
        if (_eventFallback && !getVariables().containsKey(name) && GlobalContext.getContext() != null) {
            ZoneHandler event = GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
            if (event != null && event.isAvailable()) {
                Object value = event.get(name);
                if (value != Context.NO_VALUE) {
                    return value;
                }
            }
        }
        return super.getVariable(name);
    }
}
