/*
 * Turns a posted zone command into calls on a PersistentZoneHandler. The URI's value path names
 * the operation, and the posted value, after convertGString, picks the lock key. Invalidate clears
 * the store, while lock and unlock go through the handler's per-thread lock list. A Boolean value
 * takes the deprecated path, which uses the compatibility key for both lock and unlock.
 */
package zero.core.context.zones;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class PersistentZoneCommandImpl extends DefaultZoneCommandImpl {
    private static final String CLASS_NAME = PersistentZoneCommandImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    // special lock token for "compatibility"
    public static final String compatLock = "##";

    /**
     * Typed as PersistentZoneHandler so post can call invalidate, lock and unlock directly.
     */
    protected PersistentZoneHandler persistentHandler;

    public PersistentZoneCommandImpl(PersistentZoneHandler handler) {
        super(handler);

        persistentHandler = handler;
    }


    /**
     * Handles the invalidate, lock and unlock commands of a persistent zone.
     * The save command is accepted and does nothing.
     */
    @Override
    public <V, X> V post(ParsedURI parsedUri, X value) {
        Object val = convertGString(value);

        String command = parsedUri.getValuePath();
        // A save command skips every branch and falls through to return NO_VALUE; any other path
        // must be invalidate, lock or unlock, or an exception is thrown.
        if (!parsedUri.getValuePath().equals(Command.Operation.save.toString())) {

            // Handle invalidate command
            if (parsedUri.getValuePath().equals(Command.Operation.invalidate.toString())) {
                // Invalidate ignores the posted value, so it runs even when the value is null or
                // not a String.
                persistentHandler.invalidate();
            }
            // Handle lock and unlock commands
            else if (val instanceof String) {
                // empty string ("") and slash ("/") map to the compatibility lock key
                String lockKey = (String) val;
                // Example: posting "" or "/" to lock locks "##", the same key the Boolean path
                // uses, so a lock taken one way can be released the other way.
                if ((lockKey.length() == 0) || (lockKey.equals("/"))) lockKey = compatLock;

                if (command.equals(Command.Operation.lock.toString())) {
                    persistentHandler.lock((String) lockKey);
                } else if (command.equals(Command.Operation.unlock.toString())) {
                    persistentHandler.unlock((String) lockKey);
                } else {
                    throw new RuntimeException("Unrecognized command: " + command);
                }

            } else if (val instanceof Boolean) {
                // deprecated "compatibility" mode
                if (command.equals(Command.Operation.lock.toString())) {
                    // The Throwable is never thrown; it only carries a stack trace into the
                    // warning, so the caller of the deprecated form can be found.
                    Throwable t = new Throwable();
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "post", "DEPRECATED_LOCK", t);
                    persistentHandler.lock(compatLock);
                } else if (command.equals(Command.Operation.unlock.toString())) {
                    Throwable t = new Throwable();
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "post", "DEPRECATED_UNLOCK", t);
                    persistentHandler.unlock(compatLock);
                } else {
                    throw new RuntimeException("Unrecognized command: " + command);
                }

            } else {
                // Reached for a null value or for any value that is neither String nor Boolean;
                // the message shows the value's class, or null.
                throw new RuntimeException("Unrecognized command: " + command + " class:" + (val == null ? null : val.getClass()) + " val:" + val);
            }
        }
        // Every path that does not throw, save included, returns NO_VALUE.
        return (V) Context.NO_VALUE;
    }

}
