/*
 * Keeps only the first entries of an Atom feed. The input feed is cloned and entries past the
 * count in the number attribute are removed from the copy, so the input node is left unchanged.
 * The copy becomes the result with an Atom content type.
 */
package zero.assemble.flow.feed.operator;

import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Truncate {
	private final static String CLASS_NAME = Truncate.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, Truncate.class.getPackage()
			.getName() + ".messages");

	public Truncate() {
	}

	public void onTruncateActivity() throws Exception {
		Object inputContent = GlobalContext.zget("/event/inputMap#feed");
		Node input = DOMUtils.instance.getNode(inputContent);
		String xpath = ".//atom:entry";
		// Number defaults to "0", which removes every entry; a non-numeric value makes
		// Integer.valueOf throw.
		int number = Integer.valueOf((String) GlobalContext.zget("/event/attributes#number",
				"0"));
		XPath xpathObj = XPathUtils.createXPath();
		
		Node output = DOMUtils.instance.cloneNode(input);
		NodeList nodeList = (NodeList) xpathObj.evaluate(xpath,
				output,
				XPathConstants.NODESET);
		
		// Indices from number upward are dropped. With five entries and number 2, items 2, 3 and 4
		// go and the first two stay.
		for (int i = number; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			node.getParentNode().removeChild(node);
		}
			
		GlobalContext.zput("/event/result", output);
		GlobalContext.zput("/event/resultContentType", "application/atom+xml");
	}
}
