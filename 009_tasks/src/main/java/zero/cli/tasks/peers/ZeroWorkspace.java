package zero.cli.tasks.peers;

import java.util.HashMap;
import java.util.Map;

/**
 * The workspaces known to this process, by name (the packaging registers "zero.workspace").
 */
public class ZeroWorkspace {
	private static final Map<String, ZeroWorkspace> workspaces = new HashMap<String, ZeroWorkspace>();

	public static synchronized ZeroWorkspace getWorkspace(String name) {
		return workspaces.get(name);
	}

	public static synchronized void putWorkspace(String name, ZeroWorkspace workspace) {
		workspaces.put(name, workspace);
	}
}
