/*
 * Groovy category methods over W3C DOM nodes that mostly forward to Groovy's DOMCategory but also
 * accept namespace-prefixed names such as atom:entry or @atom:src. Prefixes are resolved through
 * the namespace context XPathUtils currently holds, so they bind the same way as in the flow's
 * XPath expressions. Prefixed child reads return a private NodeListImpl, which the NodeList
 * overloads here accept like any other NodeList.
 */
package zero.assemble.flow.groovy;

import groovy.lang.MetaProperty;
import groovy.lang.MissingPropertyException;
import groovy.xml.dom.DOMCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.codehaus.groovy.runtime.InvokerHelper;

import zero.assemble.flow.util.XPathUtils;

public class DOMCategoryStandalone {
	private static String getNamespaceURI(String prefix) {
		NamespaceContext nsctx = XPathUtils.getCurrentNamespaceContext();
		return nsctx.getNamespaceURI(prefix);
	}

	/**
	 * Allows getting elements by a prefixed name such as atom:feed, where the
	 * prefix is resolved to its namespace. Attributes are selected with a
	 * leading "@", for example "@atom:src".
	 */
	public static Object get(Object o, String elementName) {
		// A name counts as prefixed only when a colon appears after its first character, so
		// ":feed" goes straight to domGet. The split yields prefix and local name: "@atom:src"
		// gives atom and src.
		if (elementName.indexOf(":") > 0) {
			boolean isAttribute = elementName.startsWith("@");
			String[] qName = isAttribute ? elementName.substring(1).split(":") : elementName.split(":");
			String namespaceURI = getNamespaceURI(qName[0]);
			// A prefix bound to the empty namespace URI is treated as unprefixed, and the whole
			// name, colon included, is passed to DOMCategory.
			if (namespaceURI.equals("")) {
				return domGet(o, elementName);
			}
			else if (o instanceof Element) {
				return getByQNameAt((Element) o, namespaceURI, qName[1], isAttribute);
			}
			else if (o instanceof NodeList) {
				return getByQNameAt((NodeList) o, namespaceURI, qName[1], isAttribute);
			} else if (o instanceof NamedNodeMap) {
				return getByQNameAt((NamedNodeMap) o, namespaceURI, qName[1]);
			}
		}
		// Targets other than Element, NodeList and NamedNodeMap also fall back to DOMCategory, or
		// to their own property when they are not DOM objects.
		return domGet(o, elementName);

	}

	private static Object getByQNameAt(
			Element element,
			String namespaceURI,
			String localName, boolean isAttribute) {
		List<Node> nodeList = new ArrayList<Node>();
		// An attribute read returns the element's namespaced attribute value as a string.
		// Otherwise only direct children whose namespace and local name both match are gathered,
		// not deeper descendants.
		if (isAttribute) {
			return element.getAttributeNS(namespaceURI, localName);
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			if (namespaceURI.equals(item.getNamespaceURI()) &&
					item.getLocalName().equals(localName)) {
				nodeList.add(item);
			}
		}
		return new NodeListImpl(nodeList);

	}

	private static Object getByQNameAt(NodeList nodeList, String namespaceURI,
			String localName, boolean isAttribute) {
		// An attribute read on a list looks only at the first node and gives null when that node
		// is not an element or lacks the attribute. On an empty list it falls through and returns
		// an empty list.
		if (isAttribute && nodeList.getLength() > 0) {

			Node firstNode = nodeList.item(0);
			Attr attr = firstNode instanceof Element ? ((Element) firstNode)
					.getAttributeNodeNS(namespaceURI, localName)
					: null;
			return attr != null ? attr.getValue() : null;
		}

		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				// The element overload returns a NodeListImpl for child lookups, so the NodeList
				// branch flattens each element's matches into one list, in input order.
				Object o = getByQNameAt((Element) node, namespaceURI, localName, isAttribute);
				if (o instanceof Collection) {
					nodes.addAll((Collection<? extends Node>) o);
				} else if (o instanceof NodeList) {
					NodeList list = (NodeList) o;
					for (int j = 0; j < list.getLength(); j++) {
						nodes.add(list.item(j));
					}
				} else {
					nodes.add((Node) o);
				}

			}
		}
		return new NodeListImpl(nodes);
	}

	private static String getByQNameAt(NamedNodeMap namedNodeMap, String namespaceURI,
			String eleLocalName) {
		// Unlike the element overload, which returns getAttributeNS's value, a missing attribute
		// gives null here.
		Attr attr = (Attr) namedNodeMap.getNamedItemNS(namespaceURI, eleLocalName);
		return attr != null ? attr.getValue() : null;
	}

	private static class NodeListImpl implements NodeList {

		private List<Node> nodes;

		public NodeListImpl(List<Node> nodes) {
			this.nodes = nodes;
		}

		@Override
		public int getLength() {
			// A null backing list reads as empty, and item gives null outside 0..size-1 instead of
			// throwing.
			return nodes != null ? nodes.size() : 0;
		}

		@Override
		public Node item(int index) {
			return index > -1 && index < nodes.size() ? nodes.get(index) : null;
		}

	}

	public static NamedNodeMap attributes(Element element) {
		return DOMCategory.attributes(element);
	}

	public static int size(NamedNodeMap namedNodeMap) {
		return DOMCategory.size(namedNodeMap);
	}

	public static Node getAt(Node o, int i) {
		return DOMCategory.getAt(o, i);
	}

	public static String name(Element element) {
		return DOMCategory.name(element);
	}

	public static Node parent(Node node) {
		return DOMCategory.parent(node);
	}

	public static List list(NodeList self) {
		return DOMCategory.list(self);
	}

	public static NodeList depthFirst(Element self) {
		return DOMCategory.depthFirst(self);
	}

	public static void setValue(Element self, String value) {
		DOMCategory.setValue(self, value);
	}

	public static void putAt(Element self, String property, Object value) {
		// Only prefixed names starting with @ become namespaced attributes, set with the resolved
		// URI and the local name; the value goes through toString, so a null value throws.
		if (property.startsWith("@") && property.indexOf(":") > 0) {
			String[] qName = property.substring(1).split(":");
			String namespaceURI = getNamespaceURI(qName[0]);
			self.setAttributeNS(namespaceURI, qName[1], value.toString());
		} else {
			DOMCategory.putAt(self, property, value);
		}
	}

	public static void putAt(NodeListImpl nodeList, String property, Object value) {

		// Writes only to the first node, which must be an Element for the cast; an empty or null
		// list is a no-op.
		if (nodeList != null && nodeList.getLength() > 0) {
			Element element = (Element) nodeList.item(0);
			putAt(element, property, value);
		}
	}

	public static Element appendNode(Element self, Object name) {
		return DOMCategory.appendNode(self, name);
	}

	public static Element appendNode(Element self, Object name, Map attributes) {
		return DOMCategory.appendNode(self, name, attributes);
	}

	public static Element appendNode(Element self, Object name, String value) {
		return DOMCategory.appendNode(self, name, value);
	}

	public static Element appendNode(Element self, Object name, Map attributes, String value) {
		return DOMCategory.appendNode(self, name, attributes, value);
	}

	public static NodeList children(Element self) {
		return DOMCategory.children(self);
	}

	public static String toString(Object o) {
		return DOMCategory.toString(o);
	}

	public static int size(NodeList self) {
		return DOMCategory.size(self);
	}

	public static boolean isEmpty(NodeList self) {
		return DOMCategory.isEmpty(self);
	}

	public static Object getAt(NodeList nodes, int i) {
		// An out-of-range index gives null, and an attribute node is unwrapped to its string
		// value.
		if (i > -1 && i < nodes.getLength()) {
			Node node = nodes.item(i);
			return node instanceof Attr ? ((Attr) node).getValue() : node;
		} else
			return null;
	}

	public static String text(Object o) {
		if (o instanceof Node) {
			Node n = (Node) o;
			// When the first child is a CDATA section, its raw value is returned and later
			// children are ignored. Otherwise DOMCategory's text is used, and a non-DOM object
			// fails the cast.
			if (n.getFirstChild() != null && n.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE)
				return n.getFirstChild().getNodeValue();
		}
		return o instanceof NodeList ? DOMCategory.text((NodeList) o) : DOMCategory.text((Node) o);
	}

	/**
	 * DOMCategory's get for the DOM type of o. This category's get takes the property reads of
	 * every object, so any other object gets its own property: a map entry, else a bean property.
	 */
	private static Object domGet(Object o, String name) {
		if (o instanceof Element) {
			return DOMCategory.get((Element) o, name);
		} else if (o instanceof NodeList) {
			return DOMCategory.get((NodeList) o, name);
		} else if (o instanceof NamedNodeMap) {
			return DOMCategory.get((NamedNodeMap) o, name);
		} else if (o instanceof Map) {
			return ((Map<?, ?>) o).get(name);
		}
		MetaProperty property = InvokerHelper.getMetaClass(o).getMetaProperty(name);
		if (property == null) {
			throw new MissingPropertyException(name, o.getClass());
		}
		return property.getProperty(o);
	}
}
