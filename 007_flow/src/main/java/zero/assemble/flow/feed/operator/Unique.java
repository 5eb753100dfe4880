/*
 * Removes duplicate entries from an Atom feed in place. For each atom:entry it evaluates the XPath
 * in the by attribute relative to that entry and uses the text of the single match as a key. The
 * first entry with a given key is kept and later ones are detached from their parent. The modified
 * input node, not a copy, is then published as the result.
 */
package zero.assemble.flow.feed.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Unique {
	private final static String CLASS_NAME = Unique.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, Unique.class.getPackage()
			.getName() + ".messages");

	public Unique() {
	}

	/**
	 * Atom:entry remove
	 **/
	public void onUniqueActivity() throws Exception {

		Object inputContent = GlobalContext.zget("/event/inputMap#feed");
		Node input = DOMUtils.instance.getNode(inputContent);
		XPath xpath = XPathUtils.createXPath();
		String select = ".//atom:entry";

		NodeList entryList = (NodeList) xpath.evaluate(select,
				input,
				XPathConstants.NODESET);

		List<String> uniqueList = new ArrayList<String>();
		String condition = (String) GlobalContext.zget("/event/attributes#by");

		for (int i = 0; i < entryList.getLength(); i++) {
			Node theNode = entryList.item(i);
			NodeList childElements = (NodeList) xpath.evaluate(condition,
					theNode,
					XPathConstants.NODESET);

			// Only exactly one match counts; entries where the expression matches nothing or
			// several nodes are kept and logged. Example: three entries whose atom:id texts are a,
			// b and a lose only the third.
			if (childElements.getLength() == 1) {
				if (uniqueList.contains(childElements.item(0).getTextContent())) {
					theNode.getParentNode().removeChild(theNode);
				} else {
					uniqueList.add(childElements.item(0).getTextContent());
				}
			} else {
				logger.log(Level.INFO, "INVALID_CONDITION_IN_UNIQUE", condition);
			}
		}

		GlobalContext.zput("/event/result", input);
		GlobalContext.zput("/event/resultContentType", "application/atom+xml");
	}
}
