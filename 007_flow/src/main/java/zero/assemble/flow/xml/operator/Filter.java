/*
 * Removes nodes from a copy of an XML input and publishes the copy as the event result. It reads
 * the first input and the event attributes from the global context. The select and condition
 * attributes are taken out of the attribute map. Every other attribute fills a $name placeholder
 * in the condition. Nodes picked by select that fail the condition are detached, and the input
 * itself is left unchanged.
 */
package zero.assemble.flow.xml.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Filter {
    private final static String CLASS_NAME = Filter.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME, Filter.class.getPackage().getName() + ".messages");

    public void onFilterActivity() throws Exception {
        Object inputContent = GlobalContext.zget("/event/inputs#0");
        Node input = DOMUtils.instance.getNode(inputContent);

        @SuppressWarnings("unchecked")
        Map<String, Object> attributes = (Map<String, Object>)GlobalContext.zget("/event/attributes");

        String select = (String)attributes.get("select");
        String condition = (String)attributes.get("condition");
        // The two entries are removed from the shared attribute map itself, so the map that
        // remains holds only substitution parameters and select and condition are never treated as
        // placeholders.
        attributes.remove("select");
        attributes.remove("condition");
        condition = prepareConditon(attributes, condition);

        // The nodes matched by this expression are the ones removed, so the nodes that are kept
        // are those meeting the condition; for example select /a/b and condition @x > 1 give
        // /a/b[not(@x > 1)].
        final String xpath = select + "[not(" + condition + ")]";

        final javax.xml.xpath.XPath xpathObject = XPathUtils.createXPath();

        // The expression is evaluated against the clone so that removals never touch the caller's
        // input node.
        Node output = DOMUtils.instance.cloneNode(input);
        
        NodeList nodeList = (NodeList)xpathObject.evaluate(xpath, output, XPathConstants.NODESET);

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node filteredNode= nodeList.item(i);
            filteredNode.getParentNode().removeChild(filteredNode);
        }

        GlobalContext.zput("/event/result", output);                
    }

    /**
     * Replaces each $key in the condition with its value, inserted verbatim. A key that is a
     * prefix of another, such as a and ab, does not rewrite the start of $ab, as longer keys go first.
     */
    private String prepareConditon(Map<String, Object> attributes, String condition) {

        List<String> keys = new ArrayList<String>(attributes.keySet());
        // The keys are sorted longest first; since lengths are never negative, the subtraction
        // cannot overflow.
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        for (String key : keys) {
            // Each parameter value is cast to String before substitution.
            String paramvalue = (String)attributes.get(key);
            String target = "$" + key;
            if (condition.contains(target)) {
                condition = condition.replace(target, paramvalue);
            }
        }

        return condition;    
    }

    
}
