/*
 * Copies a resolved "project" artifact, which is a module's directory, to its place in the
 * packaged application, then copies the module's ivy file there. Any artifact that is missing, is
 * not a directory or is not of type "project" is left to other callables. An IOException from
 * either copy is rethrown as a CliException.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.List;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * Standalone packaging: copies a "project" module's directory, less the excludes, and its ivy
 * file into the packaged application (ToolsContext.getTargetFile).
 */
public class CopyProjectArtifactCallable implements ToolCallable {
	private List<String> excludes = null;

	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

	public void invoke(ToolsContext toolsContext) throws CliException {
		File dir = toolsContext.getArtifact();
		// The type test lets this callable run beside the jar and zip copiers on every artifact,
		// and only it acts on module directories.
		if (dir == null || !dir.isDirectory() || !"project".equals(toolsContext.getIvyArtifact().getType())) {
			return;
		}
		try {
			ToolsUtils.copyProject(dir.getName(), dir, toolsContext.getTargetFile(dir), excludes, true,
					toolsContext.getIvyArtifact().getModuleRevisionId().getRevision());
			// The ivy file is copied only when its target does not exist yet, so a module with
			// several artifacts writes it once.
			CopyLibArtifactCallable.copyIvyFile(toolsContext);
		} catch (IOException e) {
			throw new CliException(e);
		}
	}
}
