package zero.core.context.zones;

import java.util.Map;

import zero.core.context.types.commands.AppZoneCommand;

/**
 * Supports a zone that can be used to hold application
 * state information and persistence.  On activation, an
 * AppZoneCommand is placed at the root URI of this zone
 * if nothing is stored there yet.
 */
public class AppZoneHandler
    extends PersistentZoneHandler
{

    public AppZoneHandler(final String aZone)
    {
        super(aZone);
    }

    @Override
    public synchronized void activate(final Map<String, Object> aMap)
    {
        this._map = aMap;

        // The zone's root URI is stored under the empty key.
        final String appZoneURI = "";

        // An existing value at the root is kept across activations.
        if (_map.get(appZoneURI) == null)
        {
            final AppZoneCommand appZoneCommand = new AppZoneCommand(this);
            _map.put(appZoneURI, appZoneCommand);
        }

        // Runs after the root command is placed in the map.
        super.activate(aMap);
    }

}
