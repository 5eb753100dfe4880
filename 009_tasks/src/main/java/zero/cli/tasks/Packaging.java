package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.w3c.dom.Document;

import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;

/**
 * Makes a package (zip archive) of an application into an export directory.
 */
public abstract class Packaging {
	private final Repository repository;
	private File exportDir;
	private List<String> excludes = new ArrayList<String>();
	private boolean srcFlag = false;

	public Packaging(Repository repository) {
		this.repository = repository;
	}

	public Repository getRepository() {
		return repository;
	}

	public File getExportDir() {
		return exportDir;
	}

	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}

	/**
	 * @return the application directory's name
	 */
	public String getAppName() {
		return repository.getAppdir().getName();
	}

	/**
	 * @return regular expressions of absolute paths (with "/") that stay out of the package, besides
	 *         the packaging's own
	 */
	public List<String> getExcludes() {
		return excludes;
	}

	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

	/**
	 * @return whether sources (java, native, IDE project files) go into the package
	 */
	public boolean getSrcFlag() {
		return srcFlag;
	}

	public void setSrcFlag(boolean srcFlag) {
		this.srcFlag = srcFlag;
	}

	public File getIvyFile() {
		return ToolsUtils.getIvyFile(repository.getAppdir());
	}

	/**
	 * @return the revision in the application's ivy.xml
	 */
	public String getVersion(File appRootDir) throws CliException {
		File ivyFile = ToolsUtils.getIvyFile(appRootDir);
		String revision;
		try {
			revision = IvyUtils.getRevision(IvyUtils.getDocument(ivyFile));
		} catch (Exception e) {
			throw new CliException(Messages.getString("documentValidationErrors", ToolsUtils.getPath(ivyFile)));
		}
		if (revision == null || revision.length() == 0) {
			throw new CliException(Messages.getString("Packaging.noRevision", ToolsUtils.getPath(ivyFile)));
		}
		return revision;
	}

	/**
	 * @return the configurations of the ivy.xml that name a platform ("&lt;arch&gt;_&lt;os&gt;")
	 */
	public List<Configuration> getSupportedConfigurations(Document ivyDoc) {
		List<Configuration> confs = new ArrayList<Configuration>();
		for (String name : IvyUtils.getConfigurationNames(ivyDoc)) {
			if (name != null && ToolsUtils.isPlatformConfiguration(name)) {
				confs.add(new Configuration(name));
			}
		}
		return confs;
	}

	/**
	 * Copies the file into the directory, over a file of the same name.
	 */
	public void copyFile(File file, File dir) throws IOException {
		ToolsUtils.copyFile(file, new File(dir, file.getName()));
	}

	public abstract void createPackage() throws ResolveException, CliException, TimeOutException, IOException;
}
