package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.CopyLibArtifactCallable;
import zero.cli.tasks.repo.management.CopyProjectArtifactCallable;
import zero.cli.tasks.repo.management.CopyZeroArtifactCallable;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

/**
 * The packaging class for Standalone packages.
 */
public class StandalonePackaging extends Packaging {
    private static final String CLASS_NAME = StandalonePackaging.class
            .getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * The list of extensions.
     */
    protected List<ToolCallable> extensions = new ArrayList<ToolCallable>();

    /**
     * The constructor of this class
     * 
     * @param repository
     *            the repository of the application
     * @param exportDir
     *            the directory where to create the package
     */
    public StandalonePackaging(Repository repository, File exportDir) {
        super(repository);

        setExportDir(exportDir);
    }

    /*
     * (non-Javadoc)
     * 
     * @see zero.cli.tasks.Packaging#createPackage()
     */
    @Override
    public void createPackage() throws ResolveException, CliException,
            TimeOutException, IOException {
        // Builds the standalone zip in four stages: copy the application into a temporary
        // directory using regex excludes, resolve its dependencies into that copy, overlay scripts
        // and configuration from the zero home, then zip the copy with file permissions. The
        // temporary directory is removed in the finally block whether packaging succeeds or
        // throws.
        final String sourceMethod = "standalonePackage";

        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
                .getString("Packaging.BuildStandalone", getAppName()));

        // deal with temporary directory
        File tempDir = ToolsUtils.getTempDir();

        try {
            List<String> excludes = new ArrayList<String>();

            // add the others excludes coming from the CLI
            excludes.addAll(getExcludes());

            // The copy goes one application-name level deeper than the temporary root. For an
            // application named "demo", files land under tmp/demo/demo. Both levels are handed to
            // the zip step.
            File tempRootZipDir = new File(tempDir, getAppName());
            String appName = getAppName();
            File tempZipDir = new File(tempRootZipDir, appName);

            // create the temp directory where the packaged application will be
            // copied
            ToolsUtils.mkdirs(tempZipDir);

            File appRootDir = getRepository().getAppdir();

            // Exclude entries are regular expressions. Backslashes become forward slashes and the
            // path is quoted so the application path matches literally.
            String appRootString = Pattern.quote(appRootDir.getAbsolutePath().replace("\\",
                    "/"));

            // the paths that must be excluded if user specifies the 'no sources'
            // option
            if (getSrcFlag() == false) {
                // The "/\\" prefix escapes the leading dot, giving patterns such as
                // <root>/\.classpath.
                excludes.add(appRootString + "/\\" + ".classpath");
                excludes.add(appRootString + "/\\" + ".project");

                excludes.add(appRootString + '/' + "java");
                excludes.add(appRootString + '/' + "native");

                excludes.add(appRootString + "/.*-src.jar");
            }
            // These entries apply whether or not sources are kept. The trailing ".*" matches the
            // directory, its contents and any sibling whose name starts with the same word.
            excludes.add(appRootString + '/' + "export" + ".*");
            excludes.add(appRootString + '/' + "reports" + ".*");
            excludes.add(appRootString + '/' + "logs" + ".*");
            excludes.add(appRootString + "/\\.zero/private/.*");
            excludes.add(appRootString + '/' + "private" + '/'
                    + "expanded");

            // Only these suffixes are dropped from the classes directory. Everything else under it
            // is packaged.
            excludes.add(appRootString + '/' + "classes"
                    + "/.*\\.groovy");

            excludes.add(appRootString + '/' + "classes"
                    + "/.*\\.bnd");
            excludes.add(appRootString + '/' + "classes"
                    + "/.*\\.gt");

            // Add the native libraries excludes depending on the configuration
            // of resolve
            String resolveConf = getRepository().getResolveConfiguration();

            // With "all_natives" every native library directory is kept. Otherwise each
            // lib/<arch>/<os> pair other than the resolve configuration is excluded. For example,
            // with lib/x86/linux and lib/x86/win32 present and "x86_linux" resolved, only
            // <root>/lib/x86/win32 is added.
            if ("all_natives".equals(resolveConf) == false) {
                List<String> confs = getPossibleConfigs(appRootDir);

                for (String conf : confs) {
                    if (conf.equals(resolveConf) == false) {
                        // this configuration must be excluded since it
                        // is not the resolve
                        // configuration
                        String os = ToolsUtils
                                .getOsFromConfiguration(conf);
                        String arch = ToolsUtils
                                .getArchFromConfiguration(conf);

                        if (log.isLoggable(Level.FINER)) {
                            LogHelper.log(log, Level.FINER, CLASS_NAME,
                                    sourceMethod,
                                    "found configuration {0}",
                                    new Object[] { conf });
                        }

                        excludes.add(appRootString + "/lib/" + arch + "/" + os);
                    }
                }
            }

            if (log.isLoggable(Level.FINER)) {
                LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                        "Excludes list is the following:");

                for (String exclude : excludes) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME,
                            sourceMethod, exclude);
                }
            }

            // The version is read once here for the project copy. The zip name reads it again from
            // the same application directory.
            String version = getVersion(appRootDir);

            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        Messages.getString("Packaging.CopyProject",
                                getAppName()));
            }

            // copy the project
            try {
                ToolsUtils.copyProject(getAppName(), appRootDir, tempZipDir,
                        excludes, true, version);
            } catch (IOException ex) {
                String msg = Messages.getString("cantCopyProject",
                        getAppName());
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                        msg, ex);

                // rethrow the exception
                throw new CliException(ex);
            }

            // An already registered "zero.workspace" is kept as is. Only when none exists is a CLI
            // workspace rooted at the application's parent directory registered.
            ZeroWorkspace workspace = ZeroWorkspace
                    .getWorkspace("zero.workspace");

            if (workspace == null) {
                CLIWorkspace cliWorkspace = new CLIWorkspace();

                cliWorkspace.addAppRoot(appRootDir.getParentFile());

                ZeroWorkspace.putWorkspace("zero.workspace",
                        cliWorkspace);
            }

            // This local list, not the extensions field, is what the resolver receives.
            List<ToolCallable> extensions = new ArrayList<ToolCallable>();

            CopyProjectArtifactCallable callable = new CopyProjectArtifactCallable();
            // Project artifacts are copied with the same excludes as the project itself, so
            // resolution cannot bring back excluded files.
            callable.setExcludes(excludes);

            extensions.add(callable);
            extensions.add(new CopyZeroArtifactCallable());
            extensions.add(new CopyLibArtifactCallable());

            File zeroHome = getRepository().getZerohome();

            // The temporary repository is rooted at the copied application, so resolution writes
            // into the package contents and not into the source application.
            Repository tempRepository = new Repository(zeroHome, tempZipDir);

            try {
                // The copy must resolve with the same configuration as the source, or the native
                // directories kept above would not match.
                tempRepository.setResolveConfiguration(getRepository()
                        .getResolveConfiguration());
            } catch (IOException ex) {
                String msg = Messages
                        .getString("ioException", "repository");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg, ex);
                throw new CliException(ex);
            }

            // resolve the application
            Resolver resolver = new Resolver(tempRepository);

            resolver.setResolver("local");
            resolver.setExtensions(extensions);

            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        Messages.getString("Packaging.ResolveApplication",
                                getAppName()));
            }

            resolver.resolveDependencies(getIvyFile());

            // remove the report directory if it exists
            File tempReportsDir = ToolsUtils.createFile(tempZipDir,
                    "reports");

            if (tempReportsDir.exists()) {
                ToolsUtils.deleteDir(tempReportsDir);
            }

            File tempZeroProperties = ToolsUtils
                    .getZeroResolvedProperty(tempZipDir);

            // A failed delete is only logged at FINE, and the resolved property file then stays in
            // the zip.
            if (tempZeroProperties.exists()) {
                // if the file was not deleted, log the error
                if (tempZeroProperties.delete() == false) {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME,
                                sourceMethod,
                                "Could not delete the file {0}",
                                new Object[] { ToolsUtils
                                        .getPath(tempZeroProperties) });
                    }
                }
            }

            // The export directory must exist before the zip file is written into it.
            ToolsUtils.mkdirs(getExportDir());

            // replace the zero scripts by the one in the zero home
            // the zero script
            File zeroScript = new File(zeroHome, "zero");

            // The zero home scripts overwrite the application's own copies. When a script is
            // absent from the zero home, the application's version stays.
            if (zeroScript.exists()) {
                // replace the application zero script
                copyFile(zeroScript, tempZipDir);
            }

            // the zero batch script
            File zeroBat = new File(zeroHome, "zero.bat");

            if (zeroBat.exists()) {
                // replace the application batch script
                copyFile(zeroBat, tempZipDir);
            }

            // replace the bootstrap jar file in the application lib directory
            File bootstrap = ToolsUtils.createFile(zeroHome, "lib",
                    "bootstrap", "bootstrap.jar");

            // The bootstrap jar from the zero home replaces the application's, and its
            // lib/bootstrap directory is created if missing.
            if (bootstrap.exists()) {
                File libDir = ToolsUtils.createFile(tempZipDir, "lib",
                        "bootstrap");

                // make sure the lib directory exists to replace the jar file
                ToolsUtils.mkdirs(libDir);

                copyFile(bootstrap, libDir);
            }

            File ivyconf = ToolsUtils.createFile(zeroHome, "config", "ivy");

            if (ivyconf.exists()) {
                File ivyDir = ToolsUtils.createFile(tempZipDir, "config",
                        "ivy");

                // make sure the ivy directory exists inside the application
                // config directory
                ToolsUtils.mkdirs(ivyDir);

                try {
                    ToolsUtils.copyDirectory(ivyconf, ivyDir, null);
                } catch (IOException ex) {
                    String msg = Messages.getString("copyIOError",
                            ToolsUtils.getPath(ivyconf));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                            sourceMethod, msg, ex);

                    throw new CliException(ex);
                }
            }

            // copy the logging properties
            File loggingProp = ToolsUtils.createFile(zeroHome, "config",
                    "logging.properties");

            // if a logging properties file does not exists, add it to standard
            // location
            if (loggingProp.exists()) {
                File appLoggingProp = ToolsUtils.createFile(tempZipDir,
                        "config", "logging.properties");

                // add the logging properties file only if it does not exist
                if (appLoggingProp.exists() == false) {
                    copyFile(loggingProp, new File(tempZipDir, "config"));
                }
            }

            File appConfigDir = new File(tempZipDir, "config");

            // the OS and Architecture mappings are only added if they do not
            // already exist in the application
            if (new File(appConfigDir, "osArchMappings.properties").exists() == false) {
                File osArchMappings = ToolsUtils.createFile(zeroHome,
                        "config", "osArchMappings.properties");

                if (osArchMappings.exists()) {
                    copyFile(osArchMappings, new File(tempZipDir, "config"));
                }
            }

            if (new File(appConfigDir, "osNameMappings.properties").exists() == false) {
                File osNameMappings = ToolsUtils.createFile(zeroHome,
                        "config", "osNameMappings.properties");

                if (osNameMappings.exists()) {
                    copyFile(osNameMappings, new File(tempZipDir, "config"));
                }
            }

            File localProp = ToolsUtils.createFile(zeroHome, "config",
                    "local.properties");

            // Unlike the files above, local.properties and bootstrap.properties from the zero home
            // always overwrite the application's copies when present.
            if (localProp.exists()) {
                copyFile(localProp, new File(tempZipDir, "config"));
            }

            File bootstrapProp = ToolsUtils.createFile(zeroHome, "config",
                    "bootstrap.properties");

            if (bootstrapProp.exists()) {
                copyFile(bootstrapProp, new File(tempZipDir, "config"));
            }

            // set the path of the output zip file
            String zipName = getPackageName(getAppName(),
                    getVersion(getRepository().getAppdir()));

            File outputZipFile = ToolsUtils.createFile(getExportDir(),
                    zipName + ".zip");

            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        Messages.getString("Packaging.CreateZip",
                                "Standalone", ToolsUtils
                                        .getPath(outputZipFile)));
            }

            // the map of files to specific permissions
            File cliPermissionsFile = ToolsUtils.createFile(zeroHome,
                    "config", "post", "linux", "chmod.properties");

            // A zero home chmod.properties replaces the default entirely. Without it, only "zero"
            // is marked "+x".
            Properties permissions = new Properties();

            if (cliPermissionsFile.exists()) {
                try {
                    permissions = ToolsUtils
                            .getProperties(cliPermissionsFile);
                } catch (IOException ex) {
                    String msg = Messages.getString("getPropertiesIOError",
                            ToolsUtils.getPath(cliPermissionsFile));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                            sourceMethod, msg, ex);

                    // rethrow the exception
                    throw new CliException(ex);
                }
            } else {
                permissions.put("zero", "+x");
            }

            File appPermissionsFile = ToolsUtils.createFile(appRootDir,
                    "config", "post", "linux", "chmod.properties");

            // loading the properties from the application if existing
            if (appPermissionsFile.exists()) {
                try {
                    Properties appPermissions = ToolsUtils
                            .getProperties(appPermissionsFile);

                    // Application entries are loaded last, so they override zero home entries with
                    // the same key.
                    permissions.putAll(appPermissions);
                } catch (IOException ex) {
                    String msg = Messages.getString("getPropertiesIOError",
                            ToolsUtils.getPath(appPermissionsFile));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                            sourceMethod, msg, ex);

                    // rethrow the exception
                    throw new CliException(ex);
                }
            }

            // remove the .zero/private directory before packaging
            ToolsUtils.deleteDir(new File(tempZipDir, ".zero/private"));

            try {
                ZipUtils.zipDirectory(outputZipFile, tempZipDir,
                        tempRootZipDir, true, true, permissions, appName);

                LogHelper.log(log, Level.INFO, CLASS_NAME,
                        sourceMethod, Messages.getString(
                                "Packaging.CreateZip", "standalone",
                                ToolsUtils.getPath(outputZipFile)));
            } catch (IOException ex) {
                String msg = Messages.getString("zipIOError", ToolsUtils
                        .getPath(outputZipFile));
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg, ex);
                throw new CliException(ex);
            }
        } finally {
            // A failed removal of the temporary directory is only logged and never raises an
            // exception.
            if (ToolsUtils.deleteDir(tempDir)) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                            "successfully removed temp dir: {0}",
                            new Object[] { ToolsUtils.getPath(tempDir) });
                }
            } else {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                            "could not remove temp dir {0}",
                            new Object[] { ToolsUtils.getPath(tempDir) });
                }
            }
        }
    }

    /**
     * Returns the list of all ARCH_OS combinations of the directories under
     * the lib directory of the application.
     * 
     * @param appRootDir
     *            the {@code File} representing the path of the application
     *            directory
     * 
     * @return the list of ARCH_OS strings
     */
    protected List<String> getPossibleConfigs(File appRootDir) {
        // Each subdirectory pair lib/<arch>/<os> yields one "<arch>_<os>" entry. For example,
        // lib/x86/linux gives "x86_linux".
        List<String> result = new ArrayList<String>();

        File libDir = new File(appRootDir, "lib");

        // get list of architectures in lib directory
        String[] archs = libDir.isDirectory() ? libDir.list() : new String[0];

        for (String arch : archs) {
            // get the list of operating systems per architecture
            String[] oss = new File(libDir, arch).isDirectory() ? new File(libDir, arch).list() : new String[0];

            for (String os : oss) {
                result.add(arch + '_' + os);
            }
        }

        return result;
    }

    /**
     * This method determines the package name using the provided parameters.
     * 
     * @param appName
     *            the application name
     * @param version
     *            the version of the package
     * 
     * @return the package name as a {@code String}
     */
    public static String getPackageName(String appName, String version) {
        // the package name contains 'all'
        return appName + "-all" + "-" + version;
    }

    /**
     * Getter for the extensions property of this class.
     * 
     * @return the value of the extensions
     */
    protected List<ToolCallable> getExtensions() {
        return extensions;
    }

    /**
     * Setter for the extensions property of this class.
     * 
     * @param extensions
     *            the value of the extensions to set
     */
    protected void setExtensions(List<ToolCallable> extensions) {
        this.extensions = extensions;
    }

    /**
     * This method adds an extension to the list of extensions.
     * 
     * @param extension
     *            the extension to add
     */
    protected void addExtension(ToolCallable extension) {
        extensions.add(extension);
    }
}
