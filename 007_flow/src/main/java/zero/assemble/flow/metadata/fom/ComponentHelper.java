/*
 * Static helpers that read a component's service-description Atom entry: its URI template link,
 * its parameter extensions, its transform stylesheet links and its type category. Each helper
 * looks up links or categories by fixed rel or scheme URIs and keeps no state between calls.
 */
package zero.assemble.flow.metadata.fom;

import java.util.List;

import org.apache.abdera.model.Category;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

public class ComponentHelper {
	/**
	 * Returns the first link whose rel starts with the url-template rel.
	 * @param entry
	 * @return null if no such link exists
	 */
	public static Link getLinkOfURITemplate(Entry entry) {
		// A prefix match, so rels that extend the url-template URI also qualify.
		for(Link link: entry.getLinks()) {
			if (link.getRel() != null && link.getRel().startsWith("http://www.projectzero.org/assemble/component/url-template")) {
				return link;
			}
		}
		return null;
	}
    public static String getURITemplate(Entry entry, String httpMethod) {
        String rel = "http://www.projectzero.org/assemble/component/url-template";
        rel = "http://www.projectzero.org/assemble/component/url-template";
        String result = null;
        // Unlike getLinkOfURITemplate, this needs the rel to match exactly, and it returns the
        // link's href text rather than the link.
        Link link = entry.getLink(rel);
        if (link != null) {
            result = link.getAttributeValue("href");
        }
        return result;
    }
    public static List<Parameter> getParameters(Entry entry) {
    	return entry.getExtensions(Constants.QN_PARAMETER);
    }
    public static Link getStyleSheet(Entry entry, String format) {
    	List<Link> links = entry.getLinks("http://www.projectzero.org/assemble/component/transform/stylesheet");
    	if (links != null) {
    		for(Link link: links) {
    			// The link title holds the format name. The format argument must not be null,
    			// since equals is called on it.
    			if (format.equals(link.getTitle())) {
    				return link;
    			}
    		}
    	}
    	return null;
    }
    public static List<Link> getStyleSheets(Entry entry) {
    	return entry.getLinks("http://www.projectzero.org/assemble/component/transform/stylesheet");
    }
    /**
     * Returns the term of the component type category, or "REST API" if there is none.
     * @param entry
     * @return
     */
    public static String getType(Entry entry) {
    	String result = "REST API";
    	List<Category> categories = entry.getCategories("http://www.projectzero.org/assemble/component/type");
    	// Two or more type categories are rejected with an exception instead of picking one.
    	if (categories.size() > 1) {
    		throw new RuntimeException("Service description should not contain more than one category for the \"http://www.projectzero.org/assemble/component/type\"");
    	}
    	if (categories.size() == 1) {
    		result = categories.get(0).getTerm();
    	}
    	
    	return result;
    }
}
