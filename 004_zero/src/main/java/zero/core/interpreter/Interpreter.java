package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs a handler file of a kind the event dispatcher does not run itself (registered by file
 * extension in /config/interpreters, e.g. ".flow").
 */
public interface Interpreter {
    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;
}
