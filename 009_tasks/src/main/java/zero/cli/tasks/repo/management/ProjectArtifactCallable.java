package zero.cli.tasks.repo.management;

import java.io.File;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;

/**
 * A "project" artifact is a module's directory, used where it lies: it is the module's root.
 */
public class ProjectArtifactCallable implements ToolCallable {

	public void invoke(ToolsContext toolsContext) throws CliException {
		File dir = toolsContext.getArtifact();
		if (dir != null && dir.isDirectory() && "project".equals(toolsContext.getIvyArtifact().getType())) {
			toolsContext.addPath(toolsContext.getIvyArtifact().getModuleRevisionId().getModuleId(),
					new ClasspathInfo(dir, toolsContext.isIncluded(), ClasspathInfo.Type.project));
		}
	}
}
