package zero.assemble.flow.xml.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

/**
 * Evaluates an XPath expression against an XML input and stores the
 * selected nodes as the result.
 */
public class XPath {
    /**
     * A result is stored only when select is given.
     */
    private final static String CLASS_NAME = XPath.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME, XPath.class.getPackage().getName() + ".messages");

    /**
     * Evaluates the <code>select</code> attribute against the <code>xml</code>
     * input and stores the list of matching nodes as the result. Nothing is
     * stored if no expression is given.
     *
     * @exception  Exception  Error occured during processing
     */
    public void onXPathActivity() throws Exception {
        // Reads the xml input by name, not by position.
        Object inputContent = GlobalContext.zget("/event/inputMap#xml");
        Node input = DOMUtils.instance.getNode(inputContent);

        String xpath = (String)GlobalContext.zget("/event/attributes#select");
        if (xpath != null) {
            javax.xml.xpath.XPath xpathObj = XPathUtils.createXPath();
            NodeList nodeList = (NodeList)xpathObj.evaluate(xpath, input, XPathConstants.NODESET);
            // Copies the matches into a List. These are the input's own nodes, not copies, so
            // changes to them also change the input document.
            List<Node> nodes = new ArrayList<>();

            for (int i = 0; i < nodeList.getLength(); i++) {
                nodes.add(nodeList.item(i));

            }
            GlobalContext.zput("/event/result", nodes);
        }
    }
}
