/*
 * Builds the shared zip packages for an application from the publications declared in its ivy.xml.
 * createPackage parses the descriptor, loads optional Linux chmod permissions and builds a list of
 * regular-expression excludes rooted at the app directory. It then hands each publication to
 * createZip with its own excludes. createZip copies the filtered app into a temp directory and
 * zips it into the export directory. The temp directory is deleted in a finally block whether
 * packaging succeeds or throws.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

public class SharedPackaging extends Packaging {
	private static final String CLASS_NAME = SharedPackaging.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(SharedPackaging.CLASS_NAME);
	
	// Constructors
	public SharedPackaging(Repository repository, File exportDir) {
		super(repository);
		setExportDir(exportDir);
	}
	
	// Class implementation
	@Override
	public void createPackage() throws IOException, CliException {		
		String sourceMethod = "sharedPackage";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
				Messages.getString("Packaging.BuildShared", getAppName()));
		File tempDir = ToolsUtils.getTempDir();
		
		try {
			File appRootDir = getRepository().getAppdir();
			
			// A missing descriptor stops packaging before any output is written; the finally block
			// still removes the temp dir.
			File ivyFile = ToolsUtils.getIvyFile(appRootDir);
			if(!ivyFile.exists()) {
				throw new CliException("No ivy.xml found at "+ivyFile.getAbsolutePath());
			}
				
			
			Document ivyDoc;
			try {
				ivyDoc = IvyUtils.getDocument(ivyFile);
			} catch(SAXException t) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
						Messages.getString("documentValidationErrors", ToolsUtils.getPath(ivyFile)));
				throw new CliException(t);
			} catch(ParserConfigurationException t) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
						Messages.getString("documentValidationErrors", ToolsUtils.getPath(ivyFile)));
				throw new CliException(t);
			} catch(IOException t) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
						Messages.getString("documentValidationErrors", ToolsUtils.getPath(ivyFile)));
				throw new CliException(t);
			}
			
			List<Configuration> foundConfs = getSupportedConfigurations(ivyDoc);
			
			// The chmod.properties file is optional; when it is absent an empty Properties is
			// passed on to the zipper.
			File cliPermissions = ToolsUtils.createFile(appRootDir, "config", "post", "linux", "chmod.properties");				
			
			Properties permissions = new Properties();
			if (cliPermissions.exists()) {
				// contains permissions definitions for linux platforms
				try {
					permissions = ToolsUtils.getProperties(cliPermissions);
				} catch (IOException t) {
					String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(cliPermissions));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, t);
					throw new CliException(t);
				}
			}
			
			// The excludes are regular expressions, so the root path uses forward slashes and is
			// quoted to match as it is.
			String appRootString = Pattern.quote(ToolsUtils.getPath(appRootDir).replace("\\", "/"));
			
			List<String> commonExcludes = new ArrayList<String>();
			commonExcludes.addAll(getExcludes());
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.groovy");
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.bnd");
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.gt");
			// No slash precedes ".*", so this matches any entry whose name starts with "export"
			// under the root, including the export directory and its contents.
			commonExcludes.add(appRootString + '/' + "export" + ".*");
			commonExcludes.add(appRootString + '/' + "logs" + ".*");
			commonExcludes.add(appRootString + '/' + "reports" + ".*");
			commonExcludes.add(appRootString + '/' + "private" + ".*");
			commonExcludes.add(appRootString + "/\\.zeroresolved.properties");	
			commonExcludes.add(appRootString + "/\\.zero/private");	

			// Without the source flag, IDE project files and the java and native trees are also
			// left out.
			if (!getSrcFlag()) {
				commonExcludes.add(appRootString + "/\\" + ".project");
				commonExcludes.add(appRootString + "/\\" + ".classpath");			
				commonExcludes.add(appRootString + '/' + "java" + ".*");
				commonExcludes.add(appRootString + '/' + "native" + ".*");
			}
			Publication[] pubs = IvyUtils.getPublications(ivyDoc);
			
			// Runs before the loop, so an undeclared configuration fails the whole build before
			// any zip is written.
			verifyConfigurations(pubs, foundConfs);
					
			String requestedConf = getRepository().getResolveConfiguration();
			
			for (Publication pub : pubs) {
				if ("native".equals(pub.type)) {
					// Native publications are skipped unless ToolsUtils.isNativeIncluded accepts
					// the publication's conf for the configuration requested from the repository.
					boolean isIncluded = ToolsUtils.isNativeIncluded(pub.conf, requestedConf);
					
					if (isIncluded) {													
						// Each publication gets a fresh copy of the common excludes, so entries
						// added here don't leak into other publications.
						List<String> excludes = new ArrayList<String>();
						excludes.addAll(commonExcludes);
						
						List<String> includeDirs = new ArrayList<String>();
						includeDirs.add("config");
						includeDirs.add("lib");
						// Every top-level entry of the app directory except config and lib is
						// excluded, so a native package carries only those two directories.
						String[] dirs = appRootDir.list();
						for (String dir : dirs) {
							if(!includeDirs.contains(dir)) {
								excludes.add(appRootString + "/" + dir);
							}
						}
							
						for (Configuration conf : foundConfs) {
							
							// The arguments are swapped relative to the earlier check: here each
							// declared configuration is tested against the publication's conf, and
							// the lib/arch/os directories of configurations that don't match are
							// excluded.
							isIncluded = ToolsUtils.isNativeIncluded(conf.getName(), pub.conf);				
					
							if(!isIncluded) {
								String os = ToolsUtils.getOsFromConfiguration(conf);
								String arch = ToolsUtils.getArchFromConfiguration(conf);
								if (log.isLoggable(Level.FINER))
									LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "found configuration {0}",
											new Object[]{conf.getName()});
								excludes.add(appRootString +'/'
										+ "lib" +'/'
										+ arch +'/'
										+ os);
							}
						}

						createZip(pub, appRootDir, tempDir, permissions,excludes);
					}
				} else if ("zip".equals(pub.type)) {				
					
					// Se a publicacao identificada e do tipo .zip deve ser identifica a plataforma do diretorio /lib que deve ser filtrada
					List<String> excludes = new ArrayList<String>();

					excludes.addAll(commonExcludes);
					// A zip publication excludes the lib/arch/os directory of every declared
					// configuration, so no platform-specific libraries go into it.
					for (Configuration conf : foundConfs) {
						String os = ToolsUtils.getOsFromConfiguration(conf);
						String arch = ToolsUtils.getArchFromConfiguration(conf);
						if (log.isLoggable(Level.FINER))
							LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "found configuration {0}",
									new Object[]{conf.getName()});
						excludes.add(appRootString + '/' + "lib" + '/'
								+ arch + '/' + os);
					}
					createZip(pub, appRootDir, tempDir, permissions,excludes);
				} else {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							"{0} is not a known publication type",
							new Object[]{pub.type});
					// An unknown type aborts the loop; zips already written for earlier
					// publications stay in the export directory.
					throw new CliException();
				}
			}				
			
		} finally {			
			// remove the directory
			if (ToolsUtils.deleteDir(tempDir)) {
				if (log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "successfully removed temp dir: {0}",
							new Object[]{ToolsUtils.getPath(tempDir)});
				}
			} else {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "could not remove temp dir {0}",
						new Object[]{ToolsUtils.getPath(tempDir)});
			}
		}
	}
	
	/**
	 * Copies the app directory minus the excludes into tempDir/name/name, then zips that copy into
	 * the export directory as name-version plus the publication's extension.
	 */
	protected void createZip(Publication pub, File appRootDir,
			File tempDir, Properties permissions, List<String> excludes)
			throws CliException {
		String sourceMethod = "createZip";

		String extension = "." + pub.getExt();

		// A publication without a name falls back to the application name.
		String name = pub.name;
		if (name == null || name.length() == 0) {
			name = getAppName();
		}

		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Excludes list is the following:");
			for(String exclude: excludes) {
				LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, exclude);
			}
		}

		// create directory with the correct name
		File tempCopyRootDir = new File(tempDir, name);

		// create a temporary copy to zip, we cannot zip in the source, the underlying
		// ziputils will have the wrong paths to check, that is why a temp dir is needed
		File tempCopyZipDir = new File(tempCopyRootDir, name);

		// When the app directory is missing the copy is skipped, but the zip step still runs
		// against the empty temp path.
		if (appRootDir.exists()) {
			try {
				ToolsUtils.copyDirectory(appRootDir, tempCopyZipDir, excludes);
			} catch (IOException t) {
				String msg = Messages.getString("copyIOError", ToolsUtils.getPath(appRootDir));
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, t);
				throw new CliException(t);
			}
		}
		

		// For name "demo", version "1.0" and extension "zip", this gives demo-1.0.zip under the
		// export directory.
		File outputZipFile = ToolsUtils.createFile(getExportDir(), getPackageName(name,getVersion(appRootDir)) + extension);				
		if (log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
					Messages.getString("Packaging.CreateZip", "shared", ToolsUtils.getPath(outputZipFile)));
		}
		String msg;
		try {
			ZipUtils.zipDirectory(outputZipFile, tempCopyZipDir, tempCopyRootDir, true, true, permissions, name);
			msg = Messages.getString("Packaging.CreateZip", "shared", ToolsUtils.getPath(outputZipFile));
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
			
		} catch (IOException t) {
			msg = Messages.getString("zipIOError", ToolsUtils.getPath(outputZipFile));
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, t);
			throw new CliException(t);
		}
	}

	/**
	 * Fails on the first publication whose non-empty conf matches no declared configuration name
	 * exactly; publications with no conf are not checked.
	 */
	protected void verifyConfigurations(Publication[] pubs, List<Configuration> foundConfs) throws CliException {
		String sourceMethod = "verifyConfigurations";
		for (Publication pub : pubs) {
			if (pub.conf != null && pub.conf.length() > 0) {
				boolean found = false;
				for (Configuration conf : foundConfs) {
					if (conf.getName().equals(pub.conf)) {
						found = true;
						break;
					}
				}
				if (!found) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							"The publication {0} specifies configuration {1}, but that configuration was never declared",
							new Object[]{pub.name, pub.conf});
					throw new CliException();
				}
			}
		}
	}	

	/**
	 * Joins the name and version with a hyphen, e.g. "demo" and "1.0" give "demo-1.0"; the
	 * extension is added by the caller.
	 */
	public static String getPackageName(String appName, String version) {
		return appName + "-" + version;
	}
}
