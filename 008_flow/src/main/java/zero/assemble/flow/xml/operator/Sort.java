/*
 * Reorders the nodes chosen by the "select" XPath in the event's first input, using keys given in
 * "orderBy" as ';'-separated OrderItem specs. For each chosen node, each OrderItem's path is
 * evaluated as a string and turned into a Comparable by that item. A SortItem pairs these keys
 * with the node's original position. SortItemComparator then sorts the SortItems, and the nodes of
 * a cloned tree are moved into the new order. The result is written to "/event/result".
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
	private static final String CLASS_NAME = Sort.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, Sort.class.getPackage().getName()
			+ ".messages");

	public void onSortActivity() throws Exception {

		Object inputContent = GlobalContext.zget("/event/inputs#0");

		Node inputNode = DOMUtils.instance.getNode(inputContent);
		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");

		// 准备XPATH对象
		javax.xml.xpath.XPath xpath = XPathUtils.createXPath();

		String select = (String) attributes.get("select");

		//ensure orders
		List<OrderItem> orders = new ArrayList<OrderItem>();
		String orderBy = (String) attributes.get("orderBy");
		String[] orderItem = orderBy.split(";");
		// If building an OrderItem throws, the loop stops there; only the items parsed before it
		// are used, and a warning is logged.
		try {

				for (String _order : orderItem) {
					OrderItem item = new OrderItem(_order);
					orders.add(item);
				}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "ORDERING_ERROR", ex);
		}
		
		// 应用排序
		NodeList nodeList = (NodeList)xpath.evaluate(select, inputNode, XPathConstants.NODESET);
		int index = 0;
		//初始化值,对于每一个select到的节点，为之构造一个SortItem对象
		orders.size();
		List<SortItem> data = new ArrayList<SortItem>();
		for(int i =0;i< nodeList.getLength();i++){
			Node node = nodeList.item(i);
			List<Comparable> objects = new ArrayList<Comparable>();
			for(OrderItem item:orders){
				String path = item.getSelect();
				String value = (String) xpath.evaluate(path, node, XPathConstants.STRING);
				objects.add(item.getValue(value));
			}
			// The index records the node's position in the select result, so after sorting it
			// tells where each node came from.
			SortItem item = new SortItem(index++, objects);
			data.add(item);
		}
		Node outputNode = null;
		//如果1条消息，则直接不需要排序和复制
		if(data.size()>1){
			//排序
			SortItemComparator comparator = new SortItemComparator(orders); 
			Collections.sort(data, comparator);
			//复制
			outputNode = DOMUtils.instance.cloneNode(inputNode);
			////////////////////////////////////////////////////节点重排////////////////////////////////////////////////////
			//获取待排序的节点
			NodeList outputNodeList = (NodeList) xpath.evaluate(select,
					outputNode, XPathConstants.NODESET);
			//排序后，有位置变动的节点集合，以便用于后续的重排
			List<Node> nodes = new ArrayList<Node>(outputNodeList.getLength());
			List<Node> tempNodes = new ArrayList<Node>(outputNodeList.getLength());
			/**首先，我们需要建立一个中间parent，step1、2、3是为了辅助建立tempNode。
			 * 在实际显示过程，该tempNode不会出现在结果中*/
			for(int i =0;i< outputNodeList.getLength();i++){
				// After sorting, data.get(i).getIndex() is the original position of the node that
				// belongs in slot i.
				SortItem item = data.get(i);
				//如果位置相同，则不用操作
				if(item.getIndex()!=i){
					//step1 使用tempNode
					Node tempNode = outputNode.getOwnerDocument().createElement("temp");
					//step2 拿到要交换的子节点
					Node node = outputNodeList.item(i);
					//step3 获取新的 然后换进去
					nodes.add(node.getParentNode().replaceChild(tempNode,node));
					// The first pass puts a "temp" placeholder element in each slot whose node
					// moves, keeping that slot's place in its parent while the node is detached.
					tempNodes.add(tempNode);
				}else{
					// Null entries keep both lists aligned with slot positions, so nodes.get(k) is
					// always the node that came from slot k.
					nodes.add(null);
					tempNodes.add(null);
				}
			}
			//然后，将各个子节点放到正确的位置上
			for(int i = 0; i< outputNodeList.getLength();i++){
				SortItem item = data.get(i);
				// For example, sorted original indexes [2,0,1] fill slot 0 with node 2, slot 1
				// with node 0 and slot 2 with node 1; each replaces its slot's placeholder.
				if(item.getIndex()!=i){
					//step1 获取新的值，也就是下面将要放到旧结点位置上的结点
					Node newChild = nodes.get(item.getIndex());
					//step2 获取旧的值
					Node oldChild = tempNodes.get(i);
					//step2 替换新的进去
					oldChild.getParentNode().replaceChild(newChild, oldChild);
				}
			}
		}else{
			// With zero or one selected node there is nothing to reorder, so the input itself is
			// returned without a clone.
			outputNode = inputNode;
		}
		GlobalContext.zput("/event/result", outputNode);
	}


}
