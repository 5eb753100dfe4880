package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.cache.CacheDownloadOptions;
import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.conflict.ConflictManager;
import org.apache.ivy.plugins.repository.ArtifactResourceResolver;
import org.apache.ivy.plugins.repository.file.FileRepository;
import org.apache.ivy.plugins.repository.file.FileResource;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.util.DefaultMessageLogger;
import org.apache.ivy.util.Message;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * Makes the Ivy instance of a repository task from the zero home's config/ivy/ivysettings.xml,
 * which sees the variables zero.home, zero.local.repository and zero.cache (see Repository), and
 * answers where Ivy keeps files in its cache.
 */
public class Manager {
	private final String conflictManager;
	private String resolverName = null;
	private Monitor monitor = null;
	private Ivy ivy = null;

	/**
	 * @param conflictManager the name of a conflict manager of the settings, or null for theirs
	 */
	public Manager(String conflictManager) {
		this.conflictManager = conflictManager;
	}

	/**
	 * The monitor that the caller listens with; done() removes it from Ivy.
	 */
	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * @param resolverName the resolver that resolves, instead of the settings' default
	 */
	public void setResolverName(String resolverName) {
		this.resolverName = resolverName;
	}

	public Ivy initializeIvy(Repository repository) throws CliException {
		File settingsFile = ToolsUtils.createFile(repository.getZerohome(), "config", "ivy", "ivysettings.xml");
		if (!settingsFile.isFile()) {
			throw new CliException(Messages.getString("Zero.settingsNotFound", ToolsUtils.getPath(settingsFile)));
		}
		// Ivy's own messages: errors only (the tasks report what they do)
		Message.setDefaultLogger(new DefaultMessageLogger(Message.MSG_ERR));
		IvySettings settings = new IvySettings();
		settings.setVariable("zero.home", repository.getZerohome().getPath());
		settings.setVariable("zero.local.repository", repository.getLocalRepository().getPath());
		settings.setVariable("zero.cache", repository.getCacheDir().getPath());
		try {
			settings.load(settingsFile);
		} catch (ParseException e) {
			throw new CliException(e);
		} catch (IOException e) {
			throw new CliException(e);
		}
		if (resolverName != null) {
			if (settings.getResolver(resolverName) == null) {
				throw new CliException(Messages.getString("Zero.resolverNotFound", resolverName));
			}
			settings.setDefaultResolver(resolverName);
		}
		if (conflictManager != null) {
			ConflictManager cm = settings.getConflictManager(conflictManager);
			if (cm == null) {
				throw new CliException(Messages.getString("Zero.conflictManagerNotFound", conflictManager));
			}
			settings.setDefaultConflictManager(cm);
		}
		ZeroIvy zeroIvy = new ZeroIvy();
		zeroIvy.setSettings(settings);
		zeroIvy.bind();
		zeroIvy.getLoggerEngine().setDefaultLogger(new DefaultMessageLogger(Message.MSG_ERR));
		ivy = zeroIvy;
		return ivy;
	}

	public Ivy getIvy() {
		return ivy;
	}

	/**
	 * Ends the use of Ivy: the monitor stops listening.
	 */
	public void done() {
		if (ivy != null && monitor != null) {
			ivy.getEventManager().removeTransferListener(monitor);
		}
		ivy = null;
	}

	private DefaultRepositoryCacheManager getCacheManager() {
		return (DefaultRepositoryCacheManager) ivy.getSettings().getDefaultRepositoryCacheManager();
	}

	/**
	 * @return the artifact's file in the cache or, when Ivy used it where it lies, in its repository
	 */
	public File getArchiveFileInCache(Artifact artifact) {
		return getCacheManager().getArchiveFileInCache(artifact);
	}

	/**
	 * Records file in the cache as where the artifact lies (later resolves use it there), in place of
	 * the file that it came from.
	 */
	public void saveArtifactOrigin(Artifact artifact, final File file) {
		getCacheManager().download(artifact, new ArtifactResourceResolver() {
			public ResolvedResource resolve(Artifact a) {
				return new ResolvedResource(new FileResource(new FileRepository(), file), a.getModuleRevisionId().getRevision());
			}
		}, null, new CacheDownloadOptions().setForce(true));
	}

	/**
	 * @return the artifact's path in the cache's artifact layout
	 */
	public String getArchivePathInCache(Artifact artifact) {
		return getCacheManager().getArchivePathInCache(artifact);
	}

	public File getRepositoryCacheRoot() {
		return getCacheManager().getRepositoryCacheRoot();
	}

	public File getIvyFileInCache(ModuleRevisionId mrid) {
		return getCacheManager().getIvyFileInCache(mrid);
	}
}
