/*
 * Runs one child activity of a splice flow and holds its evaluated attributes, inputs and result.
 * execute calls initialize, evaluates attribute and input expressions against the flow variables,
 * saves them in GlobalContext under the activity's context URI, then executes; resume skips those
 * steps and relies on the constructor reloading the saved values. handleResult either completes
 * the activity, publishing its result as flow variables and deleting the saved entry, or marks it
 * suspended.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.util.AttributeUtils;
import zero.core.context.GlobalContext;

public class SpliceActivityContext implements ActivityContext {
	private static final String CLASS_NAME = SpliceActivityContext.class.getCanonicalName();
	private static final Logger logger =
			Logger.getLogger(CLASS_NAME, SpliceActivityContext.class.getPackage().getName() + ".messages");

	private SpliceFlowContext flowContext;
	private Map<String, String> attributes;
	private List<InvocationResult> inputValues;

	private Activity activity;

	public Object result;
	public String resultContentType;

	/**
	 * Reloads attributes and inputs saved by an earlier evaluate for this activity, so a context
	 * rebuilt for resume sees the same values; with nothing saved both stay null.
	 */
	protected SpliceActivityContext(SpliceFlowContext flowContext, Activity activity) {
		this.flowContext = flowContext;
		this.activity = activity;
		Map<String, Object> values = (Map<String, Object>) GlobalContext
				.zget(flowContext.getActivityContextURI(activity.getName()), null);
		if (values != null) {
			attributes = (Map<String, String>) values.get("attributes");
			inputValues = (List<InvocationResult>) values.get("inputValues");
		}
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getResultContentType() {
		return resultContentType;
	}

	public void setResultContentType(String resultContentType) {
		this.resultContentType = resultContentType;
	}

	public Map<String, String> getAttributes() {
		return (Map<String, String>) attributes;
	}

	public String getAttributeValue(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = (Map<String, String>) attributes;
	}

	public List<InvocationResult> getInputValues() {
		return (List<InvocationResult>) inputValues;
	}

	public void setInputValues(List<InvocationResult> inputValues) {
		this.inputValues = inputValues;
	}

	public SpliceFlowContext getFlowContext() {
		return flowContext;
	}

	public void registerTrigger(Trigger trigger) {
		((SpliceFlowContext) getFlowContext()).registerTrigger(activity, trigger);

	}

	/**
	 * Values are evaluated after initialize and saved before execute, so an activity that suspends
	 * can later resume with them.
	 */
	public boolean execute() throws Exception {
		activity.initialize(this); // step1
		evaluate(); // step2
		return handleResult(activity.execute(this));// step3
	}

	public boolean resume(Trigger trigger) throws Exception {
		return handleResult(activity.resume(this, trigger));// step3
	}

	/**
	 * complete() runs first, so the result variables are already set when the flow context records
	 * completion.
	 */
	public boolean handleResult(boolean completed) throws Exception {
		if (completed) {
			complete();
			getFlowContext().completeActivity(activity);
		} else {
			getFlowContext().suspendActivity(activity);
		}
		return completed;
	}

	/**
	 * Every ActivityWithAttribute except SpliceWhileActivity gets evaluated attributes, all others
	 * null; inputs are evaluated only for ActivityWithInput. Both are stored, even when null,
	 * under the activity's context URI.
	 */
	private void evaluate() {
		if (activity instanceof ActivityWithAttribute && !(activity instanceof SpliceWhileActivity)) {
			Map<String, Object> originalAttributes = ((ActivityWithAttribute) activity).getAttributes();
			this.setAttributes(evaluateAttributes(activity, originalAttributes));
		} else {
			this.setAttributes(null);
		}

		if (activity instanceof ActivityWithInput) {
			List<Input> inputs = ((ActivityWithInput) activity).getInputs();
			this.setInputValues(evaluateInputs(activity, inputs));
		} else {
			this.setInputValues(null);
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("attributes", attributes);
		values.put("inputValues", inputValues);
		GlobalContext.zput(flowContext.getActivityContextURI(activity.getName()), values);
	}

	/**
	 * A non-null result becomes a variable named after the activity and, when outputVariable names
	 * another variable, a copy under that name, each tagged with the content type. The saved entry
	 * is removed whether or not there was a result.
	 */
	protected void complete() {
		FlowContext context = getFlowContext();
		String name = activity.getName();
		if (result != null) {
			context.setVariable(name, result);
			context.setVariableMetadata(name, "contentType", resultContentType);
			if (activity instanceof ActivityWithAttribute) {
				String outputVariable = (String) ((ActivityWithAttribute) activity).getAttribute("outputVariable");
				if (outputVariable != null && !outputVariable.equals(name)) {
					context.setVariable(outputVariable, result);
					context.setVariableMetadata(outputVariable, "contentType", resultContentType);
				}
			}

		}
		String uri = getFlowContext().getActivityContextURI(activity.getName());
		if (GlobalContext.zcontains(uri)) {
			GlobalContext.zdelete(uri);
		}
	}

	/**
	 * On failure the attribute's expression text is logged through the message bundle and a
	 * FlowException names the attribute and activity.
	 */
	protected Object evaluateAttribute(String activity, String attribute, Object attrValue) {
		FlowContext context = getFlowContext();
		Object value = null;
		try {
			value = ExpressionHelper.eval(context.getVariableResolver(), attrValue);
		} catch (ExpressionException ex) {
			String expr = ((Expression) attrValue).getExpression();
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "FAILED_TO_EVALUATE_ATTRIBUTE",
						new Object[] { attribute, expr, activity, ex.getMessage() });
			}
			throw new FlowException("Failed to evaluate the attribute \"" + attribute + "\" of activity \"" + activity
					+ "\": " + ex.getMessage(), ex);
		}

		return value;
	}

	/**
	 * Values are stored as strings via toString with null kept, so an expression yielding the
	 * integer 5 is stored as "5"; the map is then checked against the metadata for the activity's
	 * type when such metadata exists.
	 */
	public Map<String, String> evaluateAttributes(Activity activity, Map<String, Object> originalAttributes) {
		Map<String, String> attributes = new HashMap<String, String>();

		for (Map.Entry<String, Object> entry : originalAttributes.entrySet()) {
			Object value = evaluateAttribute(activity.getName(), entry.getKey(), entry.getValue());
			attributes.put(entry.getKey(), value == null ? null : value.toString());
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "ACTIVITY_ATTRIBUTE_PROCESSED",
						new Object[] { entry.getKey(), activity.getName() });
			}
		}

		// so we can validate metadata
		Metadata metadata = MetadataHelper.getMetadata(activity.getType());

		if (metadata != null) {
			AttributeUtils.checkParams(metadata, attributes);
		}

		return attributes;
	}

	/**
	 * Keeps the declared order of inputs; the first input whose expression fails stops evaluation
	 * with a FlowException that names the activity.
	 */
	public List<InvocationResult> evaluateInputs(Activity activity, List<Input> inputs) {
		List<InvocationResult> result = new ArrayList<InvocationResult>(inputs.size());
		for (Input input : inputs) {
			result.add(evaluateInput(activity.getName(), input));
		}
		return result;
	}

	protected InvocationResult evaluateInput(String activityName, Input input) {
		FlowContext context = getFlowContext();
		try {
			return input.getEvalValue(context);
		} catch (ExpressionException ex) {
			String expr = input.getValue().getExpression();
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "FAILED_TO_EVALUATE_INPUT",
						new Object[] { expr, activityName, ex.getMessage() });
			}
			throw new FlowException("Failed to evaluate the input with expression of activity \"" + activityName
					+ "\": " + ex.getMessage(), ex);
		}
	}
}
