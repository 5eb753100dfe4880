package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Packaging;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SharedPackaging;
import zero.cli.tasks.StandalonePackaging;
import zero.cli.tasks.concurrent.TimeOutException;

/**
 * zero package [-standalone] [-src] [-conf=&lt;arch&gt;_&lt;os&gt;|all_natives] [-exclude=regex]...:
 * writes the application's packages into its export directory: one zip per publication of its
 * ivy.xml (SharedPackaging), or with -standalone one zip holding the application, the modules it
 * resolves to and the launcher (StandalonePackaging). -src keeps the sources; -conf picks the
 * platform (this machine's by default); each -exclude is a regular expression of paths relative
 * to the application's directory that stay out.
 */
public class PackageTask extends ZeroBaseTask {

	@Override
	public String getCommand() {
		return "package";
	}

	@Override
	public void runTask(List<String> args) throws CliException {
		CommandLine line = new CommandLine();
		line.setValidOptions(new ArrayList<String>(Arrays.asList("-standalone", "-src", "-conf", "-exclude")), 0);
		line.parse(args);
		File appRoot = getResolvedAppRoot();
		Repository repository = new Repository(getZeroHome(), appRoot);
		File exportDir = new File(repository.getAppdir(), "export");
		Packaging packaging = line.hasOption("-standalone") ? new StandalonePackaging(repository, exportDir)
				: new SharedPackaging(repository, exportDir);
		packaging.setSrcFlag(line.hasOption("-src"));
		if (line.hasOption("-exclude")) {
			String root = Pattern.quote(repository.getAppdir().getAbsolutePath().replace("\\", "/"));
			for (String exclude : line.getOptionList("-exclude")) {
				packaging.getExcludes().add(root + '/' + exclude);
			}
		}
		try {
			List<String> conf = line.getOptionList("-conf");
			repository.setResolveConfiguration((conf == null || conf.isEmpty()) ? null : conf.get(0));
			packaging.createPackage();
		} catch (ResolveException e) {
			throw new CliException(Messages.getString("Zero.resolveFailed") + ' ' + e.getMessage());
		} catch (TimeOutException e) {
			throw new CliException(e.getMessage());
		} catch (IOException e) {
			throw new CliException(e);
		}
	}
}
