package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers.Caller;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Resolves an application's ivy.xml with Ivy against a resolver of the zero home's settings
 * ("local", the local repository, by default), runs the extensions on each resolved artifact and
 * writes the application's .zero/private/resolved.properties, which the configuration loader
 * reads: "dependencies" (the application's module name, then each module that has a root, the
 * modules that depend on others before those), one key per module with its root directory,
 * "classpath" and "classpath.cli" (the jars), "natives" (the modules' lib/&lt;arch&gt;/&lt;os&gt;
 * directories for the resolve configuration) and "zerohome".
 */
public class Resolver {
	private static final String CLASS_NAME = Resolver.class.getName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	private static final long TIMEOUT = 180000;

	private final Repository repository;
	private String resolver = "local";
	private List<ToolCallable> extensions = new ArrayList<ToolCallable>(Arrays.asList(
			new ProjectArtifactCallable(), new ZeroArtifactCallable(), new LibArtifactCallable()));

	public Resolver(Repository repository) {
		this.repository = repository;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	/**
	 * @param extensions called in turn on each resolved artifact, instead of the default ones
	 *        (module roots of project and zip artifacts, jars on the class paths)
	 */
	public void setExtensions(List<ToolCallable> extensions) {
		this.extensions = extensions;
	}

	/**
	 * @return what was written to resolved.properties
	 */
	public Properties resolveDependencies(File ivyFile) throws ResolveException, CliException, TimeOutException {
		String sourceMethod = "resolveDependencies";
		if (repository.getZerohome() == null) {
			throw new CliException(Messages.getString("Zero.requiredParameter", "zerohome"));
		}
		if (!ivyFile.isFile()) {
			throw new CliException(Messages.getString("Zero.ivyNotFound", ToolsUtils.getPath(ivyFile)));
		}
		Lock lock;
		try {
			lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
		} catch (InvalidLockException e) {
			throw new CliException(e);
		}
		Manager manager = new Manager(null);
		try {
			manager.setResolverName(resolver);
			Ivy ivy = manager.initializeIvy(repository);
			// modules of file repositories are used where they lie
			ivy.getSettings().setDefaultUseOrigin(true);
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
						Messages.getString("Zero.resolving", ToolsUtils.getPath(ivyFile)));
			}
			ModuleDescriptor md;
			ResolveReport report;
			try {
				md = XmlModuleDescriptorParser.getInstance().parseDescriptor(ivy.getSettings(), ivyFile.toURI().toURL(), false);
				report = ivy.resolve(md, new ResolveOptions().setConfs(getConfigurations(md)).setTransitive(true)
						.setDownload(true).setValidate(false).setOutputReport(false));
			} catch (ParseException e) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("errorParsingIvy"), e);
				throw new CliException(e);
			} catch (IOException e) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("resolveIOError", ivyFile), e);
				throw new CliException(e);
			}
			if (report.hasError()) {
				// its message lists the problems: the modules not found, the artifacts not downloaded
				throw new ResolveException(report);
			}
			Properties resolved = write(md, report);
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
						Messages.getString("Resolver.resolveTime", report.getResolveTime()));
			}
			return resolved;
		} finally {
			manager.done();
			lock.unlock();
		}
	}

	/**
	 * The application's configurations to resolve: all for "all_natives", else those that name no
	 * platform, and the resolve configuration when the application declares it.
	 */
	private String[] getConfigurations(ModuleDescriptor md) {
		String requested = repository.getResolveConfiguration();
		if ("all_natives".equals(requested)) {
			return new String[]{"*"};
		}
		List<String> confs = new ArrayList<String>();
		for (String conf : md.getConfigurationsNames()) {
			if (conf.equals(requested) || !ToolsUtils.isPlatformConfiguration(conf)) {
				confs.add(conf);
			}
		}
		return confs.toArray(new String[confs.size()]);
	}

	/**
	 * The modules in resolve order, less that a module comes after each module that depends on it
	 * (so that its configuration values give way to theirs).
	 */
	private static List<IvyNode> dependentsFirst(List<IvyNode> nodes) {
		List<IvyNode> remaining = new ArrayList<IvyNode>(nodes);
		List<IvyNode> sorted = new ArrayList<IvyNode>();
		while (!remaining.isEmpty()) {
			IvyNode next = remaining.get(0);
			for (IvyNode node : remaining) {
				if (!isCalledBy(node, remaining)) {
					next = node;
					break;
				}
			}
			remaining.remove(next);
			sorted.add(next);
		}
		return sorted;
	}

	private static boolean isCalledBy(IvyNode node, List<IvyNode> nodes) {
		for (Caller caller : node.getAllCallers()) {
			for (IvyNode other : nodes) {
				if (other != node && other.getModuleId().equals(caller.getModuleRevisionId().getModuleId())) {
					return true;
				}
			}
		}
		return false;
	}

	private Properties write(ModuleDescriptor md, ResolveReport report) throws CliException {
		Set<ModuleId> direct = new LinkedHashSet<ModuleId>();
		for (DependencyDescriptor dd : md.getDependencies()) {
			direct.add(dd.getDependencyId());
		}
		Map<ModuleId, List<ClasspathInfo>> paths = new HashMap<ModuleId, List<ClasspathInfo>>();
		List<IvyNode> nodes = new ArrayList<IvyNode>();
		for (IvyNode node : report.getDependencies()) {
			if (node.isCompletelyEvicted() || node.hasProblem()) {
				continue;
			}
			nodes.add(node);
			File ivyFile = null;
			if (node.getModuleRevision() != null && node.getModuleRevision().getReport() != null) {
				ivyFile = node.getModuleRevision().getReport().getOriginalLocalFile();
			}
			for (ArtifactDownloadReport adr : report.getArtifactsReports(node.getResolvedId())) {
				ToolsContext context = new ToolsContext(repository, adr.getArtifact(), adr.getLocalFile(), ivyFile,
						direct.contains(node.getModuleId()), paths);
				for (ToolCallable extension : extensions) {
					extension.invoke(context);
				}
			}
		}

		nodes = dependentsFirst(nodes);
		StringBuilder dependencies = new StringBuilder(md.getModuleRevisionId().getName());
		List<String> classpath = new ArrayList<String>();
		List<String> cliClasspath = new ArrayList<String>();
		List<String> natives = new ArrayList<String>();
		Properties resolved = new Properties();
		String conf = repository.getResolveConfiguration();
		for (IvyNode node : nodes) {
			List<ClasspathInfo> infos = paths.get(node.getModuleId());
			if (infos == null) {
				continue;
			}
			boolean rooted = false;
			for (ClasspathInfo info : infos) {
				if (info.getType() != ClasspathInfo.Type.lib && !rooted) {
					rooted = true;
					String name = node.getModuleId().getName();
					dependencies.append(',').append(name);
					resolved.setProperty(name, ToolsUtils.getPath(info.getFile()));
					File nativeDir = (conf == null) ? null : ToolsUtils.createFile(info.getFile(), "lib",
							ToolsUtils.getArchFromConfiguration(conf), ToolsUtils.getOsFromConfiguration(conf));
					if (nativeDir != null && nativeDir.isDirectory()) {
						natives.add(ToolsUtils.getPath(nativeDir));
					}
				}
				for (File entry : info.getClassPath()) {
					classpath.add(ToolsUtils.getPath(entry));
				}
				for (File entry : info.getCliClassPath()) {
					cliClasspath.add(ToolsUtils.getPath(entry));
				}
			}
		}
		resolved.setProperty("dependencies", dependencies.toString());
		resolved.setProperty("classpath", String.join(File.pathSeparator, classpath));
		resolved.setProperty("classpath.cli", String.join(File.pathSeparator, cliClasspath));
		resolved.setProperty("natives", String.join(File.pathSeparator, natives));
		resolved.setProperty("zerohome", repository.getZerohome().getPath());

		File file = ToolsUtils.getZeroResolvedProperty(repository.getAppdir());
		try {
			ToolsUtils.mkdirs(file.getParentFile());
			OutputStream out = new FileOutputStream(file);
			try {
				resolved.store(out, "Written by zero resolve from " + ToolsUtils.getIvyFile(repository.getAppdir()));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new CliException(e);
		}
		return resolved;
	}
}
