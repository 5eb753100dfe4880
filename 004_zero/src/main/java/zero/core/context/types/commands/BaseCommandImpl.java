package zero.core.context.types.commands;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

/**
 * Default command: reads give no value, put and delete are left to the context (which replaces or
 * removes the command), post is refused and dump is the command's text.
 */
public class BaseCommandImpl implements Command {

    public BaseCommandImpl() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ParsedURI parsedUri) {
        return (T) Context.NO_VALUE;
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(ParsedURI parsedUri, V value) {
        return (T) Context.NO_VALUE;
    }

    public <T, V> T post(ParsedURI parsedUri, V value) {
        throw new UnsupportedOperationException("post is not supported by " + parsedUri.getUri());
    }

    @SuppressWarnings("unchecked")
    public <T> T delete(ParsedURI parsedUri) {
        return (T) Context.NO_VALUE;
    }

    @SuppressWarnings("unchecked")
    public <T> T dump(ParsedURI parsedUri) {
        return (T) toString();
    }

    /**
     * @return the text of a GString or other CharSequence, any other value unchanged
     */
    protected Object convertGString(Object value) {
        return (value instanceof CharSequence) ? value.toString() : value;
    }
}
