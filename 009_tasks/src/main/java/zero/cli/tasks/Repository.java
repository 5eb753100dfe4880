package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.ivy.util.url.BasicURLHandler;
import org.apache.ivy.util.url.URLHandlerRegistry;

import zero.cli.tasks.utils.ToolsUtils;

/**
 * An application and the zero home that serves it. The zero home holds the Ivy settings
 * (config/ivy/ivysettings.xml), the installation's settings (config/local.properties) and, per
 * module group, a directory repository/&lt;group&gt; with the local repository (modules/, Ivy
 * layout [organisation]/[module]/[type]s/[artifact]-[revision].[ext]), the Ivy cache (cache/) and
 * the expanded module archives (expanded/).
 */
public class Repository {
	public static final String DEFAULT_MODULE_GROUP = "default";

	private final File zerohome;
	private final File appdir;
	private String resolveConfiguration = null;

	/**
	 * @param zerohome the zero home, or null when unknown
	 * @param appdir the application's directory
	 */
	public Repository(File zerohome, File appdir) {
		this.zerohome = (zerohome == null) ? null : new File(ToolsUtils.getPath(zerohome));
		this.appdir = new File(ToolsUtils.getPath(appdir));
	}

	public File getZerohome() {
		return zerohome;
	}

	public File getAppdir() {
		return appdir;
	}

	/**
	 * @return the platform configuration that resolves and packages are made for
	 *         ("&lt;arch&gt;_&lt;os&gt;" or "all_natives"), or null before one is set
	 */
	public String getResolveConfiguration() {
		return resolveConfiguration;
	}

	/**
	 * @param conf a platform configuration or "all_natives"; null: this machine's platform
	 */
	public void setResolveConfiguration(String conf) throws IOException {
		resolveConfiguration = (conf != null) ? conf : ToolsUtils.getOsArch() + '_' + ToolsUtils.getOsName();
	}

	public String getModuleGroup() {
		return DEFAULT_MODULE_GROUP;
	}

	public File getModuleGroupDir() {
		return ToolsUtils.createFile(zerohome, "repository", getModuleGroup());
	}

	public File getLocalRepository() {
		return new File(getModuleGroupDir(), "modules");
	}

	public File getCacheDir() {
		return new File(getModuleGroupDir(), "cache");
	}

	public File getExpandedDir() {
		return new File(getModuleGroupDir(), "expanded");
	}

	/**
	 * Applies the proxy settings of config/local.properties in the zero home
	 * (http.proxyHost, http.proxyPort, https.proxyHost, https.proxyPort, http.nonProxyHosts) to
	 * this JVM's URL connections, which Ivy's URL handler uses.
	 */
	public void configureRemoteConnection() throws CliException {
		File local = ToolsUtils.createFile(zerohome, "config", "local.properties");
		if (local.isFile()) {
			Properties properties;
			try {
				properties = ToolsUtils.getProperties(local);
			} catch (IOException e) {
				throw new CliException(e);
			}
			for (String key : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
					"http.nonProxyHosts"}) {
				String value = properties.getProperty(key);
				if (value != null && value.trim().length() > 0) {
					System.setProperty(key, value.trim());
				}
			}
		}
	}

	/**
	 * Sets Ivy's URL handler for the repositories of this zero home: the JDK's URL connections.
	 */
	public static void initializeHandler(Repository repository) {
		URLHandlerRegistry.setDefault(new BasicURLHandler());
	}
}
