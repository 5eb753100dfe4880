/*
 * Runs the resolve command. It takes no options or operands, so any argument makes parse throw. It
 * resolves the application's ivy file for this machine's platform through Resolver, wraps resolve,
 * timeout and I/O failures in CliException, then prints one line per dependency from the returned
 * properties.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * zero resolve: resolves the application's config/ivy.xml against the zero home's local
 * repository and writes .zero/private/resolved.properties; prints each module and its root.
 */
public class ResolveTask extends ZeroBaseTask {

	@Override
	public String getCommand() {
		return "resolve";
	}

	@Override
	public void runTask(List<String> args) throws CliException {
		CommandLine line = new CommandLine();
		line.setValidOptions(new ArrayList<String>(), 0);
		line.parse(args);
		File appRoot = getResolvedAppRoot();
		Repository repository = new Repository(getZeroHome(), appRoot);
		Properties resolved;
		try {
			// Passing null picks this machine's "<arch>_<os>" configuration before the resolver
			// runs.
			repository.setResolveConfiguration(null);
			resolved = new Resolver(repository).resolveDependencies(ToolsUtils.getIvyFile(appRoot));
		} catch (ResolveException e) {
			throw new CliException(Messages.getString("Zero.resolveFailed") + ' ' + e.getMessage());
		} catch (TimeOutException e) {
			throw new CliException(e.getMessage());
		} catch (IOException e) {
			throw new CliException(e);
		}
		// The loop starts at index 1, so the first name in the comma-separated list is not
		// printed; each other name is also a key whose value is printed beside it.
		String[] dependencies = resolved.getProperty("dependencies").split(",");
		for (int i = 1; i < dependencies.length; i++) {
			System.out.println(Messages.getString("Resolve.dependency", dependencies[i], resolved.getProperty(dependencies[i])));
		}
	}
}
