/*
 * Provides a while activity whose body is a new SpliceActivity with the given name. It exposes the
 * loop condition as its only attribute, "condition"; any other name yields null.
 */
package zero.assemble.flow.splice;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.activity.WhileActivity;

public class SpliceWhileActivity extends WhileActivity implements
		ActivityWithAttribute {

	private static final long serialVersionUID = 3868186263889655468L;

	public SpliceWhileActivity(String name) {
		super(new SpliceActivity(name));
	}

	public Object getAttribute(String name) {
		return "condition".equals(name) ? getCondition() : null;
	}

	public Map<String, Object> getAttributes() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("condition", getCondition());
		return attributes;
	}

}
