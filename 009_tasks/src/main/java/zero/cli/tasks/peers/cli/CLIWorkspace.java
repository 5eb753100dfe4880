package zero.cli.tasks.peers.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zero.cli.tasks.peers.ZeroWorkspace;

/**
 * The workspace of a command-line run: the directories that hold the application and its peers.
 */
public class CLIWorkspace extends ZeroWorkspace {
	private final List<File> appRoots = new ArrayList<File>();

	public void addAppRoot(File dir) {
		appRoots.add(dir);
	}
}
