/*
 * Provides a for-each activity whose body is a new SpliceActivity with the given name. It holds at
 * most one Input: addInput replaces any earlier one, and getInputs returns a fresh list of zero or
 * one input. Its only exposed attribute is itemName.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.ForEachActivity;

public class SpliceForEachActivity extends ForEachActivity implements
		ActivityWithInput, ActivityWithAttribute {

	private Input input;  
	private static final long serialVersionUID = 8006564852244582052L;

	public SpliceForEachActivity(String name) {
		super(new SpliceActivity(name));
	}

	public void addInput(Input input) {
		this.input = input;
	}

	public List<Input> getInputs() {
		List<Input> inputs = new ArrayList<Input>();
		if (input != null)
			inputs.add(input);
		return inputs;
	}

	/**
	 * The input's value expression becomes the loop condition before superclass initialization
	 * runs. addInput must therefore be called first, or input is null here.
	 */
	@Override
	public void initialize(ActivityContext context) {
		Expression condition = (Expression) input.getValue();
		super.setCondition(condition);
		super.initialize(context);
	}

	public Object getAttribute(String name) {
		return "itemName".equals(name) ? getItemName() : null;
	}
    
    public Map<String, Object> getAttributes() {
    	Map<String, Object> attributes = new HashMap<String, Object>();
    	attributes.put("itemName", getItemName());
    	return attributes;
    }

}
