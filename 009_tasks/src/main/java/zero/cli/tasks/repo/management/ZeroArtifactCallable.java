package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolsContext;

/**
 * A "zip" artifact is a module archive: it is expanded (again when the archive is newer) under the
 * module group's expanded/&lt;organisation&gt; directory, and the folder it holds (or the
 * expansion itself, when it holds more than one entry) is the module's root.
 */
public class ZeroArtifactCallable extends LibArtifactCallable {

	@Override
	public void invoke(ToolsContext toolsContext) throws CliException {
		File zip = toolsContext.getArtifact();
		if (zip == null || !zip.isFile() || !"zip".equals(toolsContext.getIvyArtifact().getType())) {
			return;
		}
		File installDir = new File(toolsContext.getRepository().getExpandedDir(),
				toolsContext.getIvyArtifact().getModuleRevisionId().getOrganisation());
		try {
			File root = getPluginDir(processZeroPlugin(zip, installDir), installDir);
			File[] entries = root.listFiles();
			if (entries != null && entries.length == 1 && entries[0].isDirectory()) {
				root = entries[0];
			}
			toolsContext.addPath(toolsContext.getIvyArtifact().getModuleRevisionId().getModuleId(),
					new ClasspathInfo(root, toolsContext.isIncluded(), ClasspathInfo.Type.zero));
		} catch (IOException e) {
			throw new CliException(e);
		}
	}
}
