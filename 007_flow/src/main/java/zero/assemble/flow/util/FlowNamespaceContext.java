package zero.assemble.flow.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespace prefixes a flow declares. An unbound prefix has the namespace "".
 */
public class FlowNamespaceContext implements NamespaceContext, Serializable {
	private static final long serialVersionUID = -5093626473932429146L;

	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

	public FlowNamespaceContext() {
		namespaces.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		namespaces.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
	}

	public void setNamespace(String prefix, String namespaceURI) {
		namespaces.put(prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix, namespaceURI);
	}

	public String getNamespaceURI(String prefix) {
		String uri = namespaces.get(prefix);
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}

	/**
	 * @return every declared prefix
	 */
	public Iterator<String> getPrefixes() {
		return new ArrayList<String>(namespaces.keySet()).iterator();
	}
}
