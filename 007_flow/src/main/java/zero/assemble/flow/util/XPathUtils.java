package zero.assemble.flow.util;

import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath with the namespaces of the flow that runs on this thread (plus "atom").
 */
public class XPathUtils {
	public static final String ATOM_NS = "http://www.w3.org/2005/Atom";

	private static final ThreadLocal<NamespaceContext> current = new ThreadLocal<NamespaceContext>();

	public static void setCurrentNamespaceContext(NamespaceContext context) {
		current.set(context);
	}

	/**
	 * @return the namespaces of the current flow, never null
	 */
	public static NamespaceContext getCurrentNamespaceContext() {
		NamespaceContext flow = current.get();
		FlowNamespaceContext context = new FlowNamespaceContext();
		context.setNamespace("atom", ATOM_NS);
		if (flow instanceof FlowNamespaceContext) {
			Iterator<String> prefixes = ((FlowNamespaceContext) flow).getPrefixes();
			while (prefixes.hasNext()) {
				String prefix = prefixes.next();
				context.setNamespace(prefix, flow.getNamespaceURI(prefix));
			}
		}
		return context;
	}

	public static XPath createXPath() {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(getCurrentNamespaceContext());
		return xpath;
	}

	/**
	 * @return the string value of the expression on the node
	 */
	public static String evaluate(Node node, String expression) throws XPathExpressionException {
		return createXPath().evaluate(expression, node);
	}

	public static String evaluateString(Node node, String expression) throws XPathExpressionException {
		return evaluate(node, expression);
	}

	public static NodeList evaluateNodeList(Node node, String expression) throws XPathExpressionException {
		return (NodeList) createXPath().evaluate(expression, node, XPathConstants.NODESET);
	}

	/**
	 * @return a condition on an atom:entry: each keyword (split at blanks and commas) is in its
	 *         title, summary or content, in any case (of ASCII letters), and the condition holds;
	 *         "true()" when both are empty
	 */
	public static String generateFilterCondition(String keywords, String condition) {
		StringBuilder result = new StringBuilder();
		for (String keyword : keywords == null ? new String[0] : keywords.trim().toLowerCase(Locale.ROOT).split("[\\s,]+")) {
			if (keyword.length() > 0) {
				String literal = keyword.indexOf('\'') < 0 ? "'" + keyword + "'"
						: keyword.indexOf('"') < 0 ? '"' + keyword + '"'
						: "concat('" + keyword.replace("'", "', \"'\", '") + "')";
				result.append(result.length() == 0 ? "(" : " and (");
				for (String element : new String[] { "title", "summary", "content" }) {
					result.append(element.equals("title") ? "" : " or ").append("contains(translate(atom:").append(element)
							.append(", 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz'), ").append(literal).append(')');
				}
				result.append(')');
			}
		}
		if (condition != null && condition.trim().length() > 0) {
			result.append(result.length() == 0 ? "(" : " and (").append(condition).append(')');
		}
		return result.length() == 0 ? "true()" : result.toString();
	}
}
