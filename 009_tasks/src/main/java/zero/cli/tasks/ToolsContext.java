package zero.cli.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleId;

import zero.cli.tasks.repo.management.ClasspathInfo;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * What a resolver extension gets for one resolved artifact: the repository being resolved, the
 * artifact and its file, the ivy file of its module in its repository, whether the module is a
 * direct dependency of the application, and the paths found so far, by module.
 */
public class ToolsContext {
	private final Repository repository;
	private final Artifact ivyArtifact;
	private final File artifact;
	private final File ivyFile;
	private final boolean included;
	private final Map<ModuleId, List<ClasspathInfo>> paths;

	public ToolsContext(Repository repository, Artifact ivyArtifact, File artifact, File ivyFile, boolean included,
			Map<ModuleId, List<ClasspathInfo>> paths) {
		this.repository = repository;
		this.ivyArtifact = ivyArtifact;
		this.artifact = artifact;
		this.ivyFile = ivyFile;
		this.included = included;
		this.paths = paths;
	}

	public Repository getRepository() {
		return repository;
	}

	public Artifact getIvyArtifact() {
		return ivyArtifact;
	}

	/**
	 * @return the artifact's file (a directory for a project module), or null when it has none
	 */
	public File getArtifact() {
		return artifact;
	}

	/**
	 * @return the module's ivy file in its repository, or null
	 */
	public File getIvyFile() {
		return ivyFile;
	}

	public boolean isIncluded() {
		return included;
	}

	public void addPath(ModuleId module, ClasspathInfo info) {
		List<ClasspathInfo> infos = paths.get(module);
		if (infos == null) {
			infos = new ArrayList<ClasspathInfo>();
			paths.put(module, infos);
		}
		infos.add(info);
	}

	/**
	 * @return where a file of the zero home goes when the application is packaged with its
	 *         modules, the application's directory standing for the zero home: at the same
	 *         relative path, or at its name when it lies outside the zero home
	 */
	public File getTargetFile(File file) {
		String home = ToolsUtils.getPath(repository.getZerohome());
		String path = ToolsUtils.getPath(file);
		if (path.startsWith(home + File.separator)) {
			return new File(repository.getAppdir(), path.substring(home.length() + 1));
		}
		return new File(repository.getAppdir(), file.getName());
	}
}
