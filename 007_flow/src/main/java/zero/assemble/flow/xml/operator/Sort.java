/*
 * Reorders the nodes picked by an XPath select in a copy of the input and publishes the copy as
 * the event result. The orderBy attribute is split on semicolons into order items. Each item gives
 * a relative path and a way to turn the text at that path into a comparable key. A SortItem
 * records each node's original position with its keys. After sorting, the nodes are moved into the
 * new order through placeholder elements.
 */
package zero.assemble.flow.xml.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.OrderItem;
import zero.assemble.flow.util.SortItem;
import zero.assemble.flow.util.SortItemComparator;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Sort {

    private final static String CLASS_NAME = Sort.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME, Sort.class.getPackage().getName() + ".messages");

    public void onSortActivity() throws Exception  {
        Object inputContent = GlobalContext.zget("/event/inputs#0");
        Node inputNode = DOMUtils.instance.getNode(inputContent);

        @SuppressWarnings("unchecked")
        Map<String, Object> attributes =  (Map<String, Object>)GlobalContext.zget("/event/attributes");

        javax.xml.xpath.XPath xpath = XPathUtils.createXPath();

        String select = (String)attributes.get("select");

        List<OrderItem> orders = new ArrayList<>();

        String orderBy = (String)attributes.get("orderBy");
        String [] orderItem = orderBy.split(";");

        // If building any order item throws, the loop stops and a warning is logged; items built
        // before the failure are still used for sorting.
        try {
            for (String key : orderItem) {                
                OrderItem item = new OrderItem(key);
                orders.add(item);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "ORDERING_ERROR", ex);            
        }

        NodeList nodeList = (NodeList)xpath.evaluate(select, inputNode, XPathConstants.NODESET);
        int index = 0;

        int n = orders.size();
        List<SortItem> data = new  ArrayList<>();

        // create the sorting keys (Comparable values) for each selected node
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            List<Comparable> objects = new ArrayList<>();

            for (int j = 0; j < n; j++) {
                String path = orders.get(j).getSelect();
                // Each key path is evaluated relative to the selected node and read as a string,
                // so a path that matches nothing yields an empty string.
                String value= (String)xpath.evaluate(path, node, XPathConstants.STRING);

                objects.add(orders.get(j).getValue(value));
            }

            // Because index rises by one per node, it equals i and records the node's original
            // position in nodeList.
            SortItem item = new SortItem(index++, objects);
            data.add(item);
        }

        // sort
        Node outputNode = null;

        // With zero or one selected node nothing can move, so the input node itself is published
        // without a clone.
        if (data.size() > 1) {
            SortItemComparator comparator = new SortItemComparator(orders);
            Collections.sort(data, comparator);

            outputNode = DOMUtils.instance.cloneNode(inputNode);
            
            // Re-selecting on the clone with the same expression gives the cloned nodes in the
            // same order as nodeList, so SortItem indexes point into this list.
            NodeList outputNodeList = (NodeList)xpath.evaluate(select, outputNode, XPathConstants.NODESET);

            List<Node> nodes = new ArrayList<>(outputNodeList.getLength());
            List<Node> tempNodes = new ArrayList<>(outputNodeList.getLength());

            // The first pass detaches each node whose position changes, leaving a temp placeholder
            // in its slot, and keeps the detached node at its original index; unmoved slots hold
            // null in both lists.
            for (int i = 0; i < outputNodeList.getLength(); i++) {
                SortItem item = data.get(i);
                if (item.getIndex() != i) {
                    Node tempNode = outputNode.getOwnerDocument().createElement("temp");
                    Node node = outputNodeList.item(i);
                    nodes.add(node.getParentNode().replaceChild(tempNode, node));
                    tempNodes.add(tempNode);
                } else {
                    nodes.add(null);
                    tempNodes.add(null);
                }
            }

            // The second pass fills slot i with the node that was originally at
            // data.get(i).getIndex(); e.g. sorted indexes [2,0,1] put the third node first, then
            // the first, then the second. That node is never null, because a permutation that
            // sends k to slot i≠k cannot leave k in its own place.
            for (int i = 0; i < outputNodeList.getLength(); i++) {
                SortItem item = data.get(i);
                if (item.getIndex() != i) {
                    Node newChild = nodes.get(item.getIndex());
                    Node oldChild = tempNodes.get(i);
                    oldChild.getParentNode().replaceChild(newChild, oldChild);
                }
            }
        } else {
            outputNode = inputNode;
        }

        GlobalContext.zput("/event/result", outputNode);
    }
}
