/*
 * Parses an Ivy module descriptor with default DOM settings and reads values out of the tree: the
 * artifacts of the publications, the configuration names and the revision of info. The readers
 * share two helpers. One gathers every element of a tag under each element of a section tag. The
 * other turns a missing attribute into null. Results keep document order.
 */
package zero.cli.tasks.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import zero.cli.tasks.repo.management.Publication;

/**
 * Reads an ivy.xml as a DOM document: its publications and the names of its configurations.
 */
public class IvyUtils {

	public static Document getDocument(File ivyFile) throws SAXException, ParserConfigurationException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ivyFile);
	}

	/**
	 * @return the artifacts of publications (name, type, ext, conf; an absent attribute is null)
	 */
	public static Publication[] getPublications(Document doc) {
		List<Publication> pubs = new ArrayList<Publication>();
		// Nested matches count too, since getElementsByTagName searches all descendants; with no
		// publications section the array is empty.
		for (Element artifact : children(doc, "publications", "artifact")) {
			Publication pub = new Publication();
			pub.name = attribute(artifact, "name");
			pub.type = attribute(artifact, "type");
			pub.ext = attribute(artifact, "ext");
			pub.conf = attribute(artifact, "conf");
			pubs.add(pub);
		}
		return pubs.toArray(new Publication[pubs.size()]);
	}

	/**
	 * @return the names of configurations/conf
	 */
	public static List<String> getConfigurationNames(Document doc) {
		List<String> names = new ArrayList<String>();
		for (Element conf : children(doc, "configurations", "conf")) {
			// A conf without a name attribute adds a null entry to the list.
			names.add(attribute(conf, "name"));
		}
		return names;
	}

	/**
	 * @return info's revision, or null
	 */
	public static String getRevision(Document doc) {
		NodeList infos = doc.getDocumentElement().getElementsByTagName("info");
		// Only the first info element in document order is read, wherever it sits under the root.
		return (infos.getLength() == 0) ? null : attribute((Element) infos.item(0), "revision");
	}

	private static List<Element> children(Document doc, String section, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList sections = doc.getDocumentElement().getElementsByTagName(section);
		for (int i = 0; i < sections.getLength(); i++) {
			NodeList items = ((Element) sections.item(i)).getElementsByTagName(name);
			for (int j = 0; j < items.getLength(); j++) {
				result.add((Element) items.item(j));
			}
		}
		return result;
	}

	private static String attribute(Element element, String name) {
		// DOM's getAttribute gives an empty string for a missing attribute, so hasAttribute is
		// checked first to keep absent and empty apart.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
