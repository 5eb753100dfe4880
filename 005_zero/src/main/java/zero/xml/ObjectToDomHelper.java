package zero.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Element building for ObjectToDomImpl and custom converters. With idRefs, every element carries
 * an "id" attribute, and an element standing for an object written before carries "idref" with
 * that object's id instead of content.
 */
public class ObjectToDomHelper {
    public static final String ID = "id";
    public static final String IDREF = "idref";
    public static final String INDEX = "index";

    /**
     * @return the class's simple name as an XML name ("Type-array" for arrays)
     */
    public static String getSimpleClazzNameforXml(Class<?> clazz) {
        if (clazz.isArray()) {
            return getSimpleClazzNameforXml(clazz.getComponentType()) + "-array";
        }
        String name = clazz.getName();
        return toXmlName(name.substring(name.lastIndexOf('.') + 1).replace('$', '.'));
    }

    public static Document createDocument(String rootElementName, boolean idRefs) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(toXmlName(rootElementName));
            if (idRefs) {
                root.setAttribute(ID, "1");
            }
            document.appendChild(root);
            return document;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Element appendChildElement(Element parent, String name, int id, String idRef, boolean idRefs) {
        Element element = parent.getOwnerDocument().createElement(toXmlName(name));
        if (idRefs) {
            element.setAttribute(ID, Integer.toString(id));
            if (idRef != null) {
                element.setAttribute(IDREF, idRef);
            }
        }
        parent.appendChild(element);
        return element;
    }

    public static Element appendChildElement(Element parent, String name, int id, String idRef, boolean idRefs, int index) {
        Element element = appendChildElement(parent, name, id, idRef, idRefs);
        element.setAttribute(INDEX, Integer.toString(index));
        return element;
    }

    /**
     * Replaces characters not allowed in XML names with '_', and prefixes '_' to a name that
     * doesn't start with a letter or '_'.
     */
    private static String toXmlName(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append((Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') ? c : '_');
        }
        if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }
}
