/*
 * Parses a service-description file as an Atom entry with Abdera and keeps the Metadata built from
 * it under the given name. Parse and Metadata errors propagate out of the constructor, so an
 * instance exists only with its metadata set.
 */
package zero.assemble.flow.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Entry;
import org.apache.abdera.parser.Parser;

import zero.assemble.flow.util.FileEntry;

public class ServiceDescrtiptionCacheEntry extends FileEntry {
	private static final String CLASS_NAME = ServiceDescrtiptionCacheEntry.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ServiceDescrtiptionCacheEntry.class.getPackage().getName() + ".messages");
	private static final long serialVersionUID = -7888933119097268961L;
	
	private Metadata metadata;

	protected ServiceDescrtiptionCacheEntry(File file, String name) throws Exception {
		super(file);		
		
		Abdera abdera = new Abdera();
		Parser parser = abdera.getParser();
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			Document<Entry> doc = parser.parse(fis);
			metadata = new Metadata(name, doc.getRoot());	
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "FILE_INPUT_CLOSE_FAILED", ex);
				}
			}
		}
		
	}
	
	public Metadata getMetadata() {
		return metadata;
	}

}
