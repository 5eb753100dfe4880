package zero.cli.tasks.repo.management;

/**
 * An artifact that a module publishes (publications/artifact of its ivy.xml).
 */
public class Publication {
	/** "zip" or "native" */
	public String type;
	/** the artifact's name; empty for the application's name */
	public String name;
	/** the configuration it belongs to, if any */
	public String conf;
	public String ext;

	/**
	 * @return the file extension: the ext attribute, else "zip" (both types are zip archives)
	 */
	public String getExt() {
		return (ext == null || ext.length() == 0) ? "zip" : ext;
	}
}
