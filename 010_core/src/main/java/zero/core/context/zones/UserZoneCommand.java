/*
 * Handles posts to the user zone: a post whose value path is setsession passes the new value, cast
 * to String, to the handler's setSession and returns Context.NO_VALUE; other posts go to the
 * persistent-zone command.
 */
package zero.core.context.zones;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class UserZoneCommand extends PersistentZoneCommandImpl {
	public UserZoneCommand(UserZoneHandler handler) {
		super(handler);
	}

	/**
	 * Value path of the command that sets the session id.
	 */
	public static final String CMD_SETSESSION = "setsession";

	@Override
    public <V, X> V post(ParsedURI parsedUri, X newValue) {
		if (parsedUri.getValuePath().equals(CMD_SETSESSION)) {
			UserZoneHandler uzh = (UserZoneHandler) persistentHandler;
			uzh.setSession((String)newValue);
			@SuppressWarnings("unchecked")
			V ret=(V) Context.NO_VALUE;
			return ret;
		}
		return super.post(parsedUri,newValue);
	}

}
