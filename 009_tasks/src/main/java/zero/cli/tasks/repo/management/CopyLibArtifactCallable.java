package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * Standalone packaging: copies a jar artifact and its module's ivy file into the packaged
 * application's own local repository.
 */
public class CopyLibArtifactCallable extends LibArtifactCallable {

	@Override
	public void invoke(ToolsContext toolsContext) throws CliException {
		File jar = toolsContext.getArtifact();
		if (jar == null || !jar.isFile() || !jar.getName().endsWith(".jar")) {
			return;
		}
		try {
			ToolsUtils.copyFile(jar, getTargetJar(jar, toolsContext.getTargetFile(jar).getParentFile()));
			copyIvyFile(toolsContext);
		} catch (IOException e) {
			throw new CliException(e);
		}
	}

	/** Copies the module's ivy file, once, to its place in the packaged application. */
	static void copyIvyFile(ToolsContext toolsContext) throws IOException {
		File ivyFile = toolsContext.getIvyFile();
		if (ivyFile != null && ivyFile.isFile()) {
			File target = toolsContext.getTargetFile(ivyFile);
			if (!target.exists()) {
				ToolsUtils.copyFile(ivyFile, target);
			}
		}
	}
}
