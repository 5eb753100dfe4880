package zero.cli.tasks.commands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SyncRepository;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;

/**
 * zero update [-report] [-versions=n] [org:name[:rev]]...: copies modules from the "remote"
 * repositories of the zero home's settings into its local repository (SyncRepository): the named
 * modules (a name or organisation may hold "*"), or without names newer revisions of the modules
 * that the local repository holds. -versions gets the n newest revisions of each (1 by default);
 * -report only lists what would be copied. Prints each module copied (or to copy).
 */
public class UpdateTask extends ZeroBaseTask {

	@Override
	public String getCommand() {
		return "update";
	}

	@Override
	public void runTask(List<String> args) throws CliException {
		CommandLine line = new CommandLine();
		line.setValidOptions(new ArrayList<String>(Arrays.asList("-report", "-versions")), Integer.MAX_VALUE);
		line.parse(args);
		List<Dependency> dependencies = new ArrayList<Dependency>();
		for (String arg : args) {
			if (!arg.startsWith("-")) {
				Dependency dependency = new Dependency(arg);
				if (dependency.isMalformed()) {
					throw new CliException(Messages.getString("Zero.dependencyInvalid", arg));
				}
				dependencies.add(dependency);
			}
		}
		Map<String, String> options = new HashMap<String, String>();
		List<String> versions = line.getOptionList("-versions");
		if (versions != null && !versions.isEmpty()) {
			options.put(SyncRepository.NUM_OF_VERSIONS, versions.get(0));
		} else {
			options.put(SyncRepository.LATEST, "true");
		}
		boolean report = line.hasOption("-report");
		options.put(SyncRepository.REPORT_ONLY, String.valueOf(report));

		Repository repository = new Repository(getZeroHome(), getResolvedAppRoot());
		SyncRepository sync = new SyncRepository(repository);
		try {
			repository.setResolveConfiguration(null);
			if (dependencies.isEmpty()) {
				sync.updateDependencies("local", "remote", "localThenRemote", options);
			} else {
				sync.getDependencies(dependencies, "remote", "localThenRemote", options);
			}
		} catch (ResolveException e) {
			throw new CliException(Messages.getString("Zero.resolveFailed") + ' ' + e.getMessage());
		} catch (TimeOutException e) {
			throw new CliException(e.getMessage());
		} catch (IOException e) {
			throw new CliException(e);
		}
		for (String module : sync.getModules()) {
			System.out.println(Messages.getString(report ? "Update.available" : "Update.copied", module));
		}
		if (sync.getModules().isEmpty()) {
			System.out.println(Messages.getString("Update.none"));
		}
	}
}
