package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * Standalone packaging: copies a module archive ("zip" artifact) and its ivy file into the
 * packaged application's own local repository.
 */
public class CopyZeroArtifactCallable implements ToolCallable {

	public void invoke(ToolsContext toolsContext) throws CliException {
		File zip = toolsContext.getArtifact();
		if (zip == null || !zip.isFile() || !"zip".equals(toolsContext.getIvyArtifact().getType())) {
			return;
		}
		try {
			ToolsUtils.copyFile(zip, toolsContext.getTargetFile(zip));
			CopyLibArtifactCallable.copyIvyFile(toolsContext);
		} catch (IOException e) {
			throw new CliException(e);
		}
	}
}
