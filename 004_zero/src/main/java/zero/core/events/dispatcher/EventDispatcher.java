package zero.core.events.dispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.interpreter.Interpreter;
import zero.core.utils.VDirectory;

/**
 * Picks the handlers of an event and calls them. Without configured handlers it fires
 * "resolveHandlers" (with the event's data and /event/resolvingEvent) and takes what its handlers
 * post to /event/resolvedHandlers. A handler is called through its interpreter, or as a class
 * "a.b.C.class" or a Groovy script whose public no-argument on&lt;Event&gt;() runs; another file is
 * handed to the interpreter that /config/interpreters names for its extension.
 */
public class EventDispatcher {
    public static final String RESOLVE_HANDLERS = "resolveHandlers";

    public EventDispatcher() {
    }

    /**
     * @return a new list of the handlers to call, in order
     */
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        List<HandlerData> handlers = new ArrayList<HandlerData>(configuredHandlers);
        String event = GlobalContext.zget("/event/_name");
        if (handlers.isEmpty() && !RESOLVE_HANDLERS.equals(event)) {
            Map<String, Object> data = new HashMap<String, Object>();
            if (eventData != null) {
                data.putAll(eventData);
            }
            data.put("resolvingEvent", event);
            List<HandlerData> resolved = (List<HandlerData>) EventEngine.fire(RESOLVE_HANDLERS, data).get("resolvedHandlers");
            if (resolved != null) {
                handlers.addAll(resolved);
            }
        }
        return handlers;
    }

    /**
     * @return true to go on with the next handler
     * @throws FileNotFoundException when the handler's class or file is missing
     * @throws NoSuchMethodException when it has no on&lt;Event&gt;()
     */
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        if (handlerInfo.interpreter != null) {
            handlerInfo.interpreter.invoke(handlerInfo);
            return true;
        }
        String event = GlobalContext.zget("/event/_name");
        String method = "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
        String handler = handlerInfo.handler;
        Object target;
        if (handler.endsWith(".class")) {
            try {
                target = Class.forName(handler.substring(0, handler.length() - ".class".length()), true,
                        GroovySupport.getClassLoader()).getConstructor().newInstance();
            } catch (ClassNotFoundException x) {
                throw new FileNotFoundException(handler);
            } catch (ReflectiveOperationException x) {
                throw new RuntimeException("Unable to create " + handler, x);
            }
        } else {
            File file = new File(handler);
            if (!file.isAbsolute()) {
                file = VDirectory.getVFile(handler);
            }
            if (file == null || !file.isFile()) {
                throw new FileNotFoundException(handler);
            }
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (!extension.equals("groovy")) {
                handlerInfo.handler = file.getPath();
                interpreter(file, "." + extension).invoke(handlerInfo);
                return true;
            }
            target = GroovySupport.createScript(file);
        }
        Method m = target.getClass().getMethod(method);
        try {
            m.invoke(target);
        } catch (IllegalAccessException x) {
            throw new RuntimeException(x);
        } catch (InvocationTargetException x) {
            Throwable cause = x.getCause();
            if (cause instanceof FileNotFoundException) {
                throw (FileNotFoundException) cause;
            } else if (cause instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
        return true;
    }

    private static Interpreter interpreter(File file, String extension) throws FileNotFoundException {
        String name = GlobalContext.zget("/config/interpreters#" + extension);
        if (name == null) {
            throw new FileNotFoundException("No interpreter for " + file);
        }
        try {
            return (Interpreter) Class.forName(name).getConstructor().newInstance();
        } catch (ReflectiveOperationException x) {
            throw new RuntimeException("Unable to create " + name, x);
        }
    }
}
