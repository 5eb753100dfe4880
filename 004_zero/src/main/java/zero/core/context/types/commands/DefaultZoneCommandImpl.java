package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;

/**
 * Command stored at a zone's root (the empty path). It knows no commands of its own; subclasses
 * handle posts such as /app#lock.
 */
public class DefaultZoneCommandImpl extends BaseCommandImpl {
    protected ZoneHandler zoneHandler;

    public DefaultZoneCommandImpl(ZoneHandler handler) {
        zoneHandler = handler;
    }

    @Override
    public <T, V> T post(ParsedURI parsedUri, V value) {
        throw new RuntimeException("Unrecognized command: " + parsedUri.getValuePath());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T dump(ParsedURI parsedUri) {
        return (T) ("Zone command of " + zoneHandler.getName());
    }
}
