package zero.cli.tasks.commands.mg;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.RepositoryResolver;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Manager;

/**
 * Facts about a module group's repositories.
 */
public class Info {

	/**
	 * @param moduleGroup the module group (all groups of a zero home share its settings)
	 * @return the resolvers of the settings that read a repository, mapped to its host ("localhost"
	 *         for a file repository)
	 */
	public static Map<String, String> getResolverWithHostMap(Repository repository, String moduleGroup) throws CliException {
		Manager manager = new Manager(null);
		try {
			IvySettings settings = manager.initializeIvy(repository).getSettings();
			Map<String, String> hosts = new LinkedHashMap<String, String>();
			for (Object name : settings.getResolverNames()) {
				DependencyResolver resolver = settings.getResolver((String) name);
				if (resolver instanceof RepositoryResolver) {
					List<String> patterns = ((RepositoryResolver) resolver).getIvyPatterns();
					if (!patterns.isEmpty()) {
						hosts.put((String) name, host(patterns.get(0)));
					}
				}
			}
			return hosts;
		} finally {
			manager.done();
		}
	}

	private static String host(String pattern) {
		try {
			String host = new URL(pattern).getHost();
			return (host == null || host.length() == 0) ? "localhost" : host;
		} catch (MalformedURLException e) {
			return "localhost";
		}
	}
}
