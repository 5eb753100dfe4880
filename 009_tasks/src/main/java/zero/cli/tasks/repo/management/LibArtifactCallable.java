/*
 * Registers an existing jar artifact from the tools context as a lib classpath entry, adding it to
 * both the classpath and the CLI classpath under the artifact's module id. Helper methods unpack a
 * plugin zip into a directory named after the archive without its extension, and map a jar to a
 * same-named file in a lib directory.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;

public class LibArtifactCallable implements ToolCallable {
    private static final Logger log = Logger.getLogger(LibArtifactCallable.class.getName());

    public void invoke(ToolsContext toolsContext) throws CliException {
        File artifact = toolsContext.getArtifact();
        if (artifact == null)
            return;

        // Only an existing file whose path ends in ".jar" is registered; any other artifact is
        // ignored without error.
        if (artifact.getPath().endsWith(".jar") && artifact.exists()) {
            ClasspathInfo info = new ClasspathInfo(artifact, toolsContext.isIncluded(), ClasspathInfo.Type.lib);
            info.addClassPath(artifact);
            info.addCliClassPath(artifact);

            toolsContext.addPath(toolsContext.getIvyArtifact().getModuleRevisionId().getModuleId(), info);
        }
    }

    protected String processZeroPlugin(File file, File installDir) throws IOException, CliException {
        String pluginName = null;
        if (log.isLoggable(Level.FINER)) {
            log.finer("installing plugin file: " + file.getCanonicalPath());
        }

        // The returned plugin name is also the install subdirectory, so both come from the
        // archive's file name alone.
        pluginName = getPluginNameFromZipFile(file);

        File pluginDir = getPluginDir(pluginName, installDir);
        boolean needsExpanded = false;

        // install the plugin if missing, reinstall it if the archive is newer
        if (!pluginDir.exists()) {
            ToolsUtils.mkdirs(pluginDir);
            needsExpanded = true;
        }
        else if (file.lastModified() > pluginDir.lastModified()) {
            ToolsUtils.deleteDir(pluginDir);
            ToolsUtils.mkdirs(pluginDir);
            needsExpanded = true;
        }

        if (needsExpanded) {
            ZipUtils.expandZip(file, pluginDir, false, true);
        }

        return pluginName;
    }

    protected String getPluginNameFromZipFile(File file) {
        String fileName = file.getName();
        String pluginName = fileName;
        // Only the last extension is stripped: "web-1.0.zip" gives "web-1.0"; a name with no dot
        // is kept whole.
        int index = pluginName.lastIndexOf('.');
        if (index != -1)
            pluginName = pluginName.substring(0, index);

        if (log.isLoggable(Level.FINER)) {
            log.finer("fileName: " + fileName + ", pluginName: " + pluginName);
        }

        return pluginName;
    }

    protected File getPluginDir(String templateName, File installDir) {
        File file = new File(installDir, templateName);
        return file;
    }

    public File getTargetJar(File source, File libDir) {
        String fileName = source.getName();
        // the target jar has the same fileName as the source
        return new File(libDir, fileName);
    }
}
