package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultArtifact;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.MDArtifact;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.util.filter.Filter;

import zero.cli.tasks.CliException;
import zero.cli.tasks.DefaultMonitor;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.commands.mg.Info;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Class used to download artifacts from various repositories.
 * 
 * It contacts Ivy and makes sure that all required resources are downloaded locally.
 * 
 */
public class GetModules {
    /**
     * The logger name comes from the canonical class name, which is also passed as the source
     * class in every log call.
     */
    private static final String CLASS_NAME = GetModules.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private String conflictManager;

    /**
     * Entries accumulate across resolve calls and are never cleared, so one instance reports every
     * module copied during its lifetime.
     */
    private List<Dependency> remoteModules = null;

    private List<Dependency> localModules = null;

    private String resolver = "localThenRemote";

    private Monitor monitor = null;

    /**
     * Once set by interrupt it is never reset, so every later resolve on this instance skips
     * resolution and gets a null report.
     */
    private volatile boolean canceled = false;

    private boolean reportOnly = false;

    private boolean transitives = true;

    private Repository repository;

    private Map<String, List<ErrorReport>> moduleErrors = null;

    /**
     * When errors are detected, there are two alternatives.
     * One, a warning is reported to the user.
     * The other is to report a failure, and abort the process.
     */
    private boolean warnReportFailures = true;

    /**
     * 3 minutes
     */
    private static long TIMEOUT = 180000;

    public GetModules(Repository repository) {
        super();
        this.repository = repository;
        setMonitor(new DefaultMonitor());
        remoteModules = new ArrayList<Dependency>();
        localModules = new ArrayList<Dependency>();
    }

    /**
     * Resolves the given dependencies.
     * 
     * @param dependencies the dependencies to resolve
     * @return a list of the files in the repository
     * @throws CliException
     * @throws ResolveException
     * @throws TimeOutException 
     */
    public List<File> getDependencies(List<Dependency> dependencies) throws CliException, ResolveException, TimeOutException {
        // Each dependency is turned into its string form and parsed back into a Dependency in
        // getDescriptorForGet.
        List<String> artifacts = new ArrayList<String>();
        for (Dependency dep : dependencies) {
            artifacts.add(dep.normalized());
        }
        return resolveDependencies(artifacts);
    }

    /**
     * Resolves a single artifact.
     * 
     * @param artifact the artifact name
     * @return a list of the files in the repository
     * @throws CliException
     * @throws ResolveException
     * @throws TimeOutException 
     */
    public List<File> resolveDependencies(String artifact) throws CliException, ResolveException, TimeOutException {
        List<String> artifacts = new ArrayList<String>();
        artifacts.add(artifact);
        return resolveDependencies(artifacts);
    }

    /**
     * Resolves a list of dependencies specified in artifacts.
     * 
     * @param artifacts list of artifact names
     * @return a list of the files in the repository
     * @throws CliException a fatal internal exception
     * @throws ResolveException an exception that contains the resolve report object with the errors
     * @throws TimeOutException 
     */
    public List<File> resolveDependencies(List<String> artifacts) throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "resolveDependencies";

        // Both checks run before any connection or Ivy setup, so a missing repository or zerohome
        // fails without side effects.
        if (repository == null) {
            String msg = Messages.getString("Zero.repositoryNotFound");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException();
        }

        if (repository.getZerohome() == null) {
            String msg = Messages.getString("Zero.requiredParameter", "zerohome");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException();
        }

        List<File> files = new ArrayList<File>();

        // Initialize the Ivy Handler.
        Repository.initializeHandler(repository);
        // configure the remote connection
        repository.configureRemoteConnection();

        Ivy ivy = null;
        // The default is stored in the field, so later calls and getConflictManager see it too.
        if (conflictManager == null)
            conflictManager = "zero-non-strict-conflict-manager";

        Manager manager = null;
        try {
            manager = new Manager(conflictManager);
            if (monitor != null)
                manager.setMonitor(monitor);
            // Setting the resolver to null leaves the manager's own default in place.
            if (resolver != null) {
                manager.setResolverName(resolver);
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Zero.resolver", getResolver()));
                }
            }

            ivy = manager.initializeIvy(repository);

            ResolveReport report = null;
            Lock lock = null;
            try {
                // Popped in the inner finally, so the pushed context never outlives this call,
                // even on exceptions.
                ZeroContext.pushNewContext();
                
                try {
                    // The host map is optional: any failure is logged at FINER only and resolution
                    // goes on without it.
                    Map<String, String> hostMap = Info.getResolverWithHostMap(repository, repository.getModuleGroup());
                    ZeroContext.getContext().set("zero.context.resolver.hosts", hostMap);
                }
                catch(Exception ex) {
                    if (log.isLoggable(Level.FINER)) {
                        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "could not obtain the resolver to host map", ex);
                    }
                }
                
                ZeroContext.getContext().set("modules", moduleErrors);
                try {
                    // create lock
                    lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
                }
                catch(InvalidLockException ex) {
                    if (log.isLoggable(Level.FINER)) {
                        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not create lock file", ex);
                    }
                }
                // resolve
                report = resolveDependencies(manager, artifacts);
                if (report != null && log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                            Messages.getString("Resolver.resolveTime", report.getDownloadTime()));
                }

                // Files are collected before the error check, but reportError always throws, so
                // they are returned only when the report has no errors.
                files = getFiles();
                if (report != null && report.hasError()) {
                    reportError(ivy, report);
                }
            }
            finally {
                // Inner cleanup runs before manager.done in the outer finally, so the lock is
                // released and the context popped while Ivy is still live.
                if (lock != null) {
                    // release the lock
                    lock.unlock();
                }
                ZeroContext.popContext();
            }
        }
        finally {
            if (manager != null) {
                manager.done();
            }
        }
        return files;
    }

    /**
     * @return a list of {@link Dependency} objects that were fetched from remote resolver(s)
     */
    public List<Dependency> getRemoteModules() {
        return remoteModules;
    }

    public List<Dependency> getLocalModules() {
        return localModules;
    }

    /**
     * @return a list of {@link Dependency} objects that contains all the modules that were copied during resolveDependencies run,
     * regardless of whether they came from local or remote repositories.
     * NOTE that invoking this method makes sense only after 1 or more invocations to resolveDependencies
     */
    public List<Dependency> getModules() {
        // Remote entries come first; a local entry is added only if no equal Dependency is already
        // present.
        List<Dependency> modules = new ArrayList<Dependency>();
        modules.addAll(remoteModules);
        for (Dependency dep : localModules) {
            if (!modules.contains(dep))
                modules.add(dep);
        }
        return modules;
    }

    /**
     * synchronized prevents concurrent resolve operations; cancelation does not wait on it
     * 
     * @param manager
     * @param artifacts
     * @return the resolve report, or null if the operation was canceled
     * @throws CliException
     */
    protected synchronized ResolveReport resolveDependencies(Manager manager, List<String> artifacts) throws CliException {
        // interrupt does not take the object monitor; canceled is read once, before resolving
        // starts.
        String sourceMethod = "resolveDependencies";

        ResolveReport report = null;

        try {
            Ivy ivy = manager.getIvy();
            EventManager eventManager = ivy.getEventManager();
            // The monitor is registered on each call to receive download progress events.
            eventManager.addTransferListener(monitor);

            if (!canceled) {
                // We have a list of module names
                // Iterate over them, and generate a dependency descriptor per
                // revision and organization
                if (log.isLoggable(Level.FINE)) {
                    StringBuilder msg = new StringBuilder();
                    Iterator<String> iter = artifacts.iterator();
                    while (iter.hasNext()) {
                        msg.append(iter.next());
                        if (iter.hasNext())
                            msg.append(", ");
                    }
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                            Messages.getString("Zero.resolving", msg.toString()));
                }

                // Compose the ModuleDescriptor, and answer the ResolveReport
                // back to report

                boolean validate = false;
                boolean outputReport = false;
                boolean useCacheOnly = false;
                Filter artifactFilter = null;
                boolean transitive = isTransitives();
                // With useOrigin, Ivy uses artifacts from their original location instead of
                // copying them into its cache.
                boolean useOrigin = true;
                String revision = null;
                // In report-only mode Ivy resolves metadata without downloading artifacts.
                boolean download = !isReportOnly();
                try {
                    ModuleDescriptor desc = getDescriptorForGet(artifacts);

                    ResolveOptions resolveOptions = getResolveOptions(ivy, revision, validate, useCacheOnly, transitive, useOrigin,
                            download, outputReport, artifactFilter);

                    report = ivy.resolve(desc, resolveOptions);
                }
                catch (IOException ex) {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("resolveIOError", ""), ex);
                    throw new CliException(ex);
                }
                // Copying into the local repository happens only when resolution actually ran.
                processReport(report, manager);
            }
            return report;
        }
        catch (ParseException ex) {
            String msg = Messages.getString("errorParsingIvy");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException(ex);
        }
    }

    protected void processReport(ResolveReport report, Manager manager) throws CliException {
        String sourceMethod = "processReport";

        if (report != null) {
            // Failures are keyed by module revision, so one failed artifact stops every artifact
            // of that revision from being copied.
            List<ModuleRevisionId> failedDownloads = new ArrayList<ModuleRevisionId>();
            for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
                ModuleRevisionId mrid = adr.getArtifact().getModuleRevisionId();
                failedDownloads.add(mrid);
            }

            File repo;
            repo = repository.getLocalRepository();

            // Iterate over the artifacts, and copy them to the local repository

            try {
                List<IvyNode> dependencies = report.getDependencies();
                for (IvyNode ivyNode : dependencies) {
                    // Nodes with problems are skipped entirely and appear in neither the remote
                    // nor the local module list.
                    if (ivyNode.hasProblem()) {
                        if (log.isLoggable(Level.FINE))
                            LogHelper
                                    .log(
                                            log,
                                            Level.INFO,
                                            CLASS_NAME,
                                            sourceMethod,
                                            "The node {0} had a problem when downloaded and will not be copied in the local repository",
                                            new Object[] { ivyNode.toString() });
                        continue;
                    }
                    
                    // Decided once per node, since all of its artifacts come from the same
                    // resolver.
                    boolean isRemote = isRemoteResolver(ivyNode, manager.getIvy());
                    // The ivy file is copied only if at least one artifact of the node was copied.
                    boolean copyIvy = false;
                    // MDArtifacts of types other than zip, native, jar or project are ignored.
                    for (Artifact artifact : ivyNode.getAllArtifacts()) {
                        if (artifact instanceof MDArtifact) {
                            MDArtifact mda = (MDArtifact) artifact;
                            // Check if this artifact was downloaded. If it
                            // failed, there is no point on copying it.
                            if (failedDownloads.contains(mda.getModuleRevisionId())) {
                                if (log.isLoggable(Level.FINE))
                                    LogHelper
                                            .log(
                                                    log,
                                                    Level.FINE,
                                                    CLASS_NAME,
                                                    sourceMethod,
                                                    "The download of artifact {0} failed, and therefore will not be copied to the local repository",
                                                    new Object[] { mda.toString() });
                            } else if (mda.getType().equals("zip")) {
                                copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "zip", isRemote);
                            } else if (mda.getType().equals("native")) {
                                copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "zip", isRemote);
                            } else if (mda.getType().equals("jar")) {
                                copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "jar", isRemote);
                            } else if (mda.getType().equals("project")) {
                                copyIvy |= copyArtifact(manager, repo, artifact, mda.getModuleRevisionId(), "project", isRemote);
                            }
                        } else if (artifact instanceof DefaultArtifact) {
                            // A .jar
                            copyIvy |= copyArtifact(manager, repo, artifact, ((DefaultArtifact) artifact).getModuleRevisionId(), "jar", isRemote);
                        }
                    }
                    if (copyIvy && !isReportOnly()) {
                        copyIvy(manager, repo, ivyNode);
                    }
                }
            }
            catch (CliException ex) {
                throw ex;
            }
            catch (Exception ex) {
                throw new CliException(ex);
            }
        }
    }

    /**
     * Returns true only when the artifact is in the cache, came from a remote resolver,
     * report-only is off and the copy succeeded. The module is recorded in the remote or local
     * list whether or not a file was found.
     */
    protected boolean copyArtifact(Manager manager, File repo, Artifact artifact, ModuleRevisionId mrId, String type, 
            boolean isRemoteResolver)
            throws CliException {
        String sourceMethod = "copyArtifact";
        boolean result = false;
        File artifactInCache = manager.getArchiveFileInCache(artifact);
        Dependency t_artifact = new Dependency();
        t_artifact.setName(mrId.getName());
        t_artifact.setOrg(mrId.getOrganisation());
        t_artifact.setRevision(mrId.getRevision());
        t_artifact.setIvyType(artifact.getType());

        if (artifactInCache.exists()) {
            if (isRemoteResolver) {
                if (!reportOnly) {
                    // copy the artifact to the local repo
                    try {
                        // The repository path is derived from the artifact's cache location
                        // relative to the cache root.
                        File artifactInRepo = ToolsUtils.createFile(repo, artifactInCache, manager.getRepositoryCacheRoot());
                        if (!artifactInRepo.getParentFile().exists())
                            ToolsUtils.mkdirs(artifactInRepo.getParentFile());

                        ToolsUtils.copyFile(artifactInCache, artifactInRepo);
                        // Checksums are written after the copy, so they describe the copied file.
                        ToolsUtils.createChecksums(artifactInRepo);
                        // Later resolves from the local repository use the copy, not the remote file.
                        manager.saveArtifactOrigin(artifact, artifactInRepo);
                        t_artifact.setFileInRepo(artifactInRepo);
                        result = true;
                    }
                    catch (IOException ex) {
                        String msg = Messages.getString("copyArtifactIOError");
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                        throw new CliException(ex);
                    }
                }
            }
            else {
                // Artifacts from local resolvers are not copied; the cache file itself is recorded
                // as the module's file.
                t_artifact.setFileInRepo(artifactInCache);
            }
        }
        if (isRemoteResolver) {
            // Dependency.equals is used for deduplication, so repeated resolves do not add
            // duplicate entries.
            if (!remoteModules.contains(t_artifact))
                remoteModules.add(t_artifact);
        }
        else {
            if (!localModules.contains(t_artifact))
                localModules.add(t_artifact);
        }
        return result;
    }

    protected void copyIvy(Manager manager, File repo, IvyNode node) throws CliException {
        String sourceMethod = "copyIvy";
        // Retrieve the ivy
        File ivyInCache = manager.getIvyFileInCache(node.getResolvedId());
        try {
            // A missing cache entry is skipped without error.
            if (ivyInCache.exists()) {
                // try to use the original ivy file first
                File ivyFile = ivyInCache;
                File ivysDir = ivyInCache.getParentFile();
                // The "ivy-" token in the cached name is replaced with "ivy.original-"; when that
                // sibling exists, its content is copied instead.
                String ivyName = ToolsUtils.replaceToken(ivyInCache.getName(), "ivy-", "ivy.original-");
                File ivyOriginalInCache = new File(ivysDir, ivyName);
                if (ivyOriginalInCache.exists()) {
                    ivyFile = ivyOriginalInCache;
                }

                // The target path is the ivy file's in the artifacts' layout, the local repository's,
                // whichever content is used.
                File ivyInRepo = new File(repo, manager.getArchivePathInCache(DefaultArtifact.newIvyArtifact(node.getResolvedId(), null)));
                ToolsUtils.mkdirs(ivyInRepo.getParentFile());
                ToolsUtils.copyFile(ivyFile, ivyInRepo);
                ToolsUtils.createChecksums(ivyInRepo);
            }
        }
        catch (IOException ex) {
            String msg = Messages.getString("copyIvyIOError");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(ex);
        }
    }

    /**
     * Testing if a given file belongs to the repo's filesystem.
     * 
     * @param repo repository directory
     * @param artifactInCache artifact
     * @return true if the artifact is contained in repo
     */
    protected boolean isInRepo(File repo, File artifactInCache) {
        boolean result = false;
        try {
            // Canonical paths are compared so that symlinks and ".." segments resolve before the
            // prefix test.
            if (artifactInCache.getCanonicalPath().startsWith(repo.getCanonicalPath())) {
                result = true;
            }
        }
        catch (IOException ex) {
            // We can return silently. Not good.
        }
        return result;
    }

    /**
     * Compose the module descriptor for the artifacts.
     * 
     * @param artifacts
     * @return the {@link ModuleDescriptor}
     * @throws CliException
     * @throws IOException
     */
    private ModuleDescriptor getDescriptorForGet(List<String> artifacts) throws CliException, IOException {
        // A fixed synthetic module is created whose only role is to depend on every requested
        // artifact.
        ModuleRevisionId mrid = ModuleRevisionId.newInstance("zero.cli.tasks", "resolver.get", "1.0.0");
        DefaultModuleDescriptor md = DefaultModuleDescriptor.newBasicInstance(mrid, new Date());
        boolean force = false;
        boolean changing = false;
        boolean transitive = true;

        for (String artifact : artifacts) {
            Dependency dep = new Dependency(artifact);
            // A missing or empty revision becomes "latest.revision" before the validity check.
            if (dep.revision == null || "".equals(dep.revision))
                dep.revision = "latest.revision";

            // The first malformed entry aborts the whole batch; nothing is resolved.
            if (dep.isMalformed()) {
                throw new CliException(Messages.getString("Zero.dependencyInvalid", artifact));
            }
            else {
                ModuleRevisionId d_mrid = ModuleRevisionId.newInstance(dep.org, dep.name, dep.revision);
                DefaultDependencyDescriptor dd = new DefaultDependencyDescriptor(md, d_mrid, force, changing, transitive);
                String conf = repository.getResolveConfiguration();
                // Each artifact has a configuration of its own in the synthetic module, mapped to
                // the default configuration derived from the repository's resolve configuration,
                // so that the conflict manager evicts no revision asked for in favour of another.
                String own = String.valueOf(md.getDependencies().length);
                md.addConfiguration(new Configuration(own));
                dd.addDependencyConfiguration(own, ToolsUtils.getDefaultConfiguration(conf));

                md.addDependency(dd);
            }
        }
        return md;
    }

    public String getVersion(String pluginName) {
        String version = "";
        // The result keeps the hyphen: "foo-1.0" gives "-1.0". A name with no hyphen gives "".
        int index = pluginName.lastIndexOf('-');
        if (index != -1)
            version = pluginName.substring(index);
        return version;
    }

    public String getResolver() {
        return resolver;
    }

    public void setResolver(String resolver) {
        this.resolver = resolver;
    }

    /**
     * IvyContext is a ThreadLocal, therefore Ivy is different for every thread.
     * 
     * @param operatingThread
     */
    public void interrupt(Thread operatingThread) {
        // The flag is set first, so even when no Ivy is found, later resolves on this instance are
        // skipped.
        canceled = true;
        // find current Ivy
        Ivy ivy = IvyContext.getContext().getIvy();

        // interrupt the thread
        if (ivy != null) {
            if (ivy instanceof ZeroIvy) {
                ((ZeroIvy) ivy).interruptSafely(operatingThread);
            }
            else {
                ivy.interrupt(operatingThread);
            }
        }
    }

    private ResolveOptions getResolveOptions(Ivy ivy, String revision, boolean validate, boolean useCacheOnly, boolean transitive,
            boolean useOrigin, boolean download, boolean outputReport, Filter artifactFilter) throws CliException {

        // Artifacts are cached in the local repository's layout. For example, org "zero", module
        // "core", revision "1.0" gives "zero/core/jars/core-1.0.jar". Ivy files keep Ivy's own
        // cache layout: a copy at "zero/core/ivys/ivy-1.0.xml" would stand, in later resolves, for
        // the module's ivy file where it lies.
        ivy.getSettings().setDefaultCacheArtifactPattern("[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
        // These change the settings of the given Ivy instance itself, not just this resolve.
        ivy.getSettings().setDefaultUseOrigin(useOrigin);

        ResolveOptions resolveOptions = new ResolveOptions().setRevision(revision).setValidate(validate).setUseCacheOnly(useCacheOnly).setTransitive(transitive).setDownload(download).setOutputReport(outputReport).setArtifactFilter(artifactFilter);
        return resolveOptions;
    }

    public boolean isWarnReportFailures() {
        return warnReportFailures;
    }

    public void setWarnReportFailures(boolean warnReportFailures) {
        this.warnReportFailures = warnReportFailures;
    }

    protected void reportError(Ivy ivy, ResolveReport report) throws ResolveException, CliException {
        if (isWarnReportFailures())
            Report.reportErrors(report);

        // Always throws, whether or not the errors were reported first.
        throw new ResolveException(report);
    }

    protected List<File> getFiles() {
        List<File> files = new ArrayList<File>();
        for (Dependency artifact : getModules()) {
            // An entry whose artifact was missing from the cache contributes whatever fileInRepo
            // the Dependency holds, since none is set for it.
            files.add(artifact.fileInRepo);
        }
        return files;
    }

    public String getConflictManager() {
        return conflictManager;
    }

    public void setConflictManager(String conflictManager) {
        this.conflictManager = conflictManager;
    }

    /**
     * Sets a progress monitor for reporting bytes transferred during artifact download.
     * 
     * @param monitor A concrete implementation of a monitor.
     */
    public final void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    public boolean isReportOnly() {
        return reportOnly;
    }

    public void setReportOnly(boolean reportOnly) {
        this.reportOnly = reportOnly;
    }

    protected boolean isResolver(String resolverName, IvyNode ivyNode, Ivy ivy) {
        String resolver = ivyNode.getModuleRevision().getResolver().getName();
        return resolverName.equals(resolver);
    }

    protected boolean isRemoteResolver(IvyNode ivyNode, Ivy ivy) {
        boolean isResolver = false;
        String resolver = ivyNode.getModuleRevision().getResolver().getName();
        // Only direct children of a chain resolver named "remote" count. If "remote" is absent or
        // is not a chain, every node is treated as local.
        DependencyResolver dependencyResolver = ivy.getSettings().getResolver("remote");
        if (dependencyResolver instanceof ChainResolver) {
            for (Object dResolver : ((ChainResolver) dependencyResolver).getResolvers()) {
                if (dResolver instanceof DependencyResolver && resolver.equals(((DependencyResolver) dResolver).getName())) {
                    isResolver = true;
                    break;
                }
            }
        }
        return isResolver;
    }

    public Map<String, List<ErrorReport>> getModuleErrors() {
        return moduleErrors;
    }

    public void setModuleErrors(Map<String, List<ErrorReport>> moduleErrors) {
        this.moduleErrors = moduleErrors;
    }

    public boolean isTransitives() {
        return transitives;
    }

    public void setTransitives(boolean transitives) {
        this.transitives = transitives;
    }
}
