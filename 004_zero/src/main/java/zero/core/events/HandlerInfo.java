package zero.core.events;

import java.util.Map;

import zero.core.interpreter.Interpreter;

/**
 * What an event is dispatched to: a class ("a.b.C.class", whose on&lt;Event&gt;() is called), a
 * script or other file (an absolute path, or a path under the application and its dependencies),
 * or an interpreter that runs it.
 */
public class HandlerInfo {
    public String handler;
    /** data of this handler's registration, and what its URI selector matched */
    public Map<String, Object> instanceData;
    public Interpreter interpreter;

    public HandlerInfo() {
    }

    @Override
    public String toString() {
        return handler;
    }
}
