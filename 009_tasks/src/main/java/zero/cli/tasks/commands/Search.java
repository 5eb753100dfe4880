package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.latest.ArtifactInfo;
import org.apache.ivy.plugins.latest.LatestRevisionStrategy;
import org.apache.ivy.plugins.matcher.RegexpPatternMatcher;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.version.VersionMatcher;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Manager;

/**
 * Lists the modules of a resolver of the zero home's settings that match a filter.
 */
public class Search {
	private Repository repository;

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	/**
	 * @param filter organisation and name, where "*" matches any text (null: any), and revision:
	 *        null, "", "*", "+" or "latest.*" for any, a dynamic revision such as "1.+", or one
	 *        revision
	 * @param numOfVersions how many of the newest matching revisions of each module
	 * @return the modules found, each module's newest revision first
	 */
	public List<Dependency> search(Dependency filter, String resolverName, int numOfVersions) throws CliException {
		Manager manager = new Manager(null);
		try {
			Ivy ivy = manager.initializeIvy(repository);
			DependencyResolver resolver = ivy.getSettings().getResolver(resolverName);
			if (resolver == null) {
				throw new CliException(Messages.getString("Zero.resolverNotFound", resolverName));
			}
			ModuleRevisionId criteria = ModuleRevisionId.newInstance(regex(filter.org), regex(filter.name), ".*");
			String revision = filter.revision;
			boolean anyRevision = revision == null || revision.length() == 0 || revision.equals("*")
					|| revision.equals("+") || revision.startsWith("latest.");
			VersionMatcher versions = ivy.getSettings().getVersionMatcher();

			Map<ModuleId, List<ArtifactInfo>> found = new LinkedHashMap<ModuleId, List<ArtifactInfo>>();
			for (final ModuleRevisionId mrid : ivy.getSearchEngine().listModules(resolver, criteria, RegexpPatternMatcher.INSTANCE)) {
				ModuleRevisionId asked = ModuleRevisionId.newInstance(mrid.getOrganisation(), mrid.getName(), revision);
				if (!anyRevision && !(versions.isDynamic(asked) ? versions.accept(asked, mrid) : revision.equals(mrid.getRevision()))) {
					continue;
				}
				List<ArtifactInfo> revisions = found.get(mrid.getModuleId());
				if (revisions == null) {
					revisions = new ArrayList<ArtifactInfo>();
					found.put(mrid.getModuleId(), revisions);
				}
				revisions.add(new ArtifactInfo() {
					public String getRevision() {
						return mrid.getRevision();
					}

					public long getLastModified() {
						return 0;
					}
				});
			}

			List<Dependency> result = new ArrayList<Dependency>();
			for (Map.Entry<ModuleId, List<ArtifactInfo>> module : found.entrySet()) {
				List<ArtifactInfo> sorted = new LatestRevisionStrategy().sort(module.getValue().toArray(new ArtifactInfo[0]));
				Collections.reverse(sorted);
				for (ArtifactInfo info : sorted.subList(0, Math.min(numOfVersions, sorted.size()))) {
					result.add(new Dependency(module.getKey().getOrganisation(), module.getKey().getName(), info.getRevision()));
				}
			}
			return result;
		} finally {
			manager.done();
		}
	}

	/** The regular expression of a token where "*" matches any text (null or "": any). */
	private static String regex(String token) {
		if (token == null || token.length() == 0) {
			return ".*";
		}
		StringBuilder regex = new StringBuilder();
		for (String part : token.split("\\*", -1)) {
			regex.append(Pattern.quote(part)).append(".*");
		}
		return regex.substring(0, regex.length() - 2);
	}
}
