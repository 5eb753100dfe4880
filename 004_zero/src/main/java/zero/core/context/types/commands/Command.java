package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

/**
 * A value stored in the global context that acts on reads and writes of its URI instead of being
 * returned or replaced itself. A stored command sees every get, put, post and delete of its key.
 * A command that does not handle put or delete returns Context.NO_VALUE, and the context then
 * replaces or removes it.
 */
public interface Command {
    /** Commands posted to a zone's root URI, e.g. /app#lock. */
    public enum Operation {save, invalidate, lock, unlock}

    public <T> T get(ParsedURI parsedUri);

    public <T, V> T put(ParsedURI parsedUri, V value);

    public <T, V> T post(ParsedURI parsedUri, V value);

    public <T> T delete(ParsedURI parsedUri);

    public <T> T dump(ParsedURI parsedUri);
}
