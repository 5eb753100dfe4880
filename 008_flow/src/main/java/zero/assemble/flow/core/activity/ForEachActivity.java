/*
 * Runs a body composite once per item of the value evaluated from condition, putting the current
 * item in the flow variable named by itemName. The next position is kept in GlobalContext under
 * the instance's GC path plus /forEach/ and the activity name, so a pass that waits can be
 * resumed. resume first lets the body finish, then loop goes on from the stored index. execute
 * resets the index to 0 before looping, and loop deletes the entry once every item is done.
 */
package zero.assemble.flow.core.activity;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.NodeList;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.core.context.GlobalContext;

/**
 * Runs its body once per item of a collection (a Collection, an array or a NodeList), with the
 * item in the variable itemName. The position is kept in the instance, under its global context
 * path.
 */
public class ForEachActivity extends CompositeActivityDelegate {
	private static final long serialVersionUID = -5121722402335564420L;

	private Expression condition;
	private String itemName;

	public ForEachActivity(CompositeActivity body) {
		super(body);
	}

	public void setCondition(Expression condition) {
		this.condition = condition;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getType() {
		return "forEach";
	}

	public void initialize(ActivityContext context) {
	}

	public boolean execute(ActivityContext context) throws Exception {
		GlobalContext.zput(indexUri(context.getFlowContext()), 0);
		return loop(context);
	}

	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		return getInnerCompositeActivity().resume(context, trigger) && loop(context);
	}

	/**
	 * Evaluates the collection again on each call and starts at the stored index. The index is
	 * stored as index + 1 before the body runs, so if the body waits on item 2, a later resume
	 * continues with item 3. For three items and no waits, index takes 0, 1 and 2, the stored
	 * values are 1, 2 and 3, then the entry is deleted and true is returned.
	 */
	private boolean loop(ActivityContext context) throws Exception {
		FlowContext flowContext = context.getFlowContext();
		List<?> items = items(ExpressionHelper.eval(flowContext.getVariableResolver(), condition));
		String uri = indexUri(flowContext);
		for (int index = ((Number) GlobalContext.zget(uri)).intValue(); index < items.size(); index++) {
			flowContext.setVariable(itemName, items.get(index));
			GlobalContext.zput(uri, index + 1);
			if (!getInnerCompositeActivity().execute(context)) {
				return false;
			}
		}
		GlobalContext.zdelete(uri);
		return true;
	}

	private String indexUri(FlowContext context) {
		return context.getGCPath() + "/forEach/" + getName();
	}

	/**
	 * Turns the value into a list. Null gives no passes, a Collection is copied, and a NodeList or
	 * an array is read element by element. Any other single value gives exactly one pass.
	 */
	private static List<?> items(Object value) {
		if (value == null) {
			return Collections.emptyList();
		} else if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		} else if (value instanceof NodeList) {
			NodeList nodes = (NodeList) value;
			List<Object> list = new ArrayList<Object>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add(nodes.item(i));
			}
			return list;
		} else if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return Collections.singletonList(value);
	}
}
