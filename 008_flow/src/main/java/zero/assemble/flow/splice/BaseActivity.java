/*
 * Holds the state shared by parsed activities: a name fixed at construction, an ordered map of
 * attributes, a list of inputs and metadata. The output variable has no field of its own but lives
 * in the attribute outputVariable, so it also appears in getAttributes.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.metadata.Metadata;

/**
 * An activity with attributes (plain values or expressions, evaluated when it runs), inputs and
 * metadata. The output variable is the attribute "outputVariable".
 */
public abstract class BaseActivity implements Activity, ActivityWithAttribute, ActivityWithInput {
	private static final long serialVersionUID = -2236473410546722683L;
	private static final String OUTPUT_VARIABLE = "outputVariable";

	private final String name;
	/**
	 * A LinkedHashMap keeps attributes in the order they were first set, and setting the same name
	 * again replaces its value in place.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	protected List<Input> inputs = new ArrayList<Input>();
	protected Metadata metadata;

	public BaseActivity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public String getOutputVariable() {
		return (String) getAttribute(OUTPUT_VARIABLE);
	}

	public void setOutputVariable(String outputVariable) {
		setAttribute(OUTPUT_VARIABLE, outputVariable);
	}

	public List<Input> getInputs() {
		return inputs;
	}

	public void addInput(Input input) {
		inputs.add(input);
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public void initialize(ActivityContext context) {
	}

	/**
	 * Returns false by default, so a trigger never completes the activity unless a subclass
	 * overrides this.
	 */
	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		return false;
	}
}
