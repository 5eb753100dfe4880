package zero.core.context.types.commands;

import zero.core.context.zones.AppZoneHandler;
import zero.core.context.zones.PersistentZoneCommandImpl;

/**
 * Root command of the /app zone: save, invalidate, lock and unlock.
 */
public class AppZoneCommand extends PersistentZoneCommandImpl {

    public AppZoneCommand(AppZoneHandler handler) {
        super(handler);
    }
}
