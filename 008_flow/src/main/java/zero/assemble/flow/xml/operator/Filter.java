/*
 * Removes from a copy of the event's first input every node picked by the "select" XPath that does
 * not meet the "condition" XPath predicate, so only matching nodes stay. Before the query runs,
 * each "$name" in the condition is replaced by the value of the attribute with that name. The
 * trimmed copy is stored as the event result, and the original input is left untouched.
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
		

	private static final String CLASS_NAME = Filter.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, Filter.class.getPackage().getName() + ".messages");

	public void onFilterActivity() throws Exception{
		
		Object inputContent = GlobalContext.zget("/event/inputs#0");
		
		Node input = DOMUtils.instance.getNode(inputContent);
		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		String select = (String) attributes.get("select");
		String condition = (String) attributes.get("condition");
		//移除这两个属性
		attributes.remove("select");
		attributes.remove("condition");
		condition = prepareConditon(attributes, condition);
		// For example, select "/list/item", condition "@price>$min" and min "5" give
		// "/list/item[not(@price>5)]", which picks the nodes to drop.
		String xpath = select +"[not("+condition+")]";

		javax.xml.xpath.XPath xpathObject = XPathUtils.createXPath();
		
		// The query runs on a clone, so removing nodes changes only the output tree.
		Node output = DOMUtils.instance.cloneNode(input);
		NodeList nodeList = (NodeList) xpathObject.evaluate(
				xpath,
				output,
				XPathConstants.NODESET);
		for (int i = 0;i<nodeList.getLength();i++) {
			Node filteredNode = nodeList.item(i);
			// Each picked node is detached from its own parent, so picked nodes can sit at any
			// depth.
			filteredNode.getParentNode().removeChild(filteredNode);
		} 
		
		GlobalContext.zput("/event/result", output);
	}

	/**
	 * 根据参数值，计算真正的查询条件
	 * condition中的参数占位符支持以下形式：
	 * 1 $param_name,名称是param_name
	 * 使用参数值替换占位符，得到最终的可执行的条件表达式
	 * */
	private String prepareConditon(Map<String, Object> attributes, String condition) {
		// Longer names go first, so for names a and ab the start of $ab is not taken for $a.
		List<String> keys = new ArrayList<String>(attributes.keySet());
		Collections.sort(keys, Comparator.comparingInt(String::length).reversed());
		for(String key: keys){
			// Values are used as raw text, so a value such as "'x'" must carry its own XPath
			// quoting.
			String paramvalue = (String) attributes.get(key);	
			//简单名字
			String target = "$"+key;
			// String.replace changes every occurrence of the placeholder, not just the first.
			if(condition.contains(target)){
				condition = condition.replace(target, paramvalue); 
			}
		}
		return condition;
	}

}
