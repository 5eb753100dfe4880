/*
 * Compiles an XSLT stylesheet read from a URL into Templates once, keeps it in a static map keyed
 * by that URL, and returns a new Transformer from it on each call. createDOMResult returns an
 * empty DOM target to receive a transformation's output.
 */
package zero.assemble.flow.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XSLT stylesheets by URL, each compiled once.
 */
public class XSLTUtils {
	public static final XSLTUtils instance = new XSLTUtils();

	private static final Map<String, Templates> templates = new ConcurrentHashMap<String, Templates>();

	public static Transformer createTransformer(String stylesheetURL) throws TransformerConfigurationException {
		Templates compiled = templates.get(stylesheetURL);
		if (compiled == null) {
			TransformerFactory factory = TransformerFactory.newInstance();
			// Secure processing is enabled before compiling, so it applies to every cached
			// Templates.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			compiled = factory.newTemplates(new StreamSource(stylesheetURL));
			templates.put(stylesheetURL, compiled);
		}
		// Each caller gets its own Transformer, because a compiled Templates may be shared between
		// threads while a Transformer may not.
		return compiled.newTransformer();
	}

	public DOMResult createDOMResult() {
		return new DOMResult();
	}
}
