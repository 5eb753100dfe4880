/*
 * Holds one parsed flow definition and checks it. It keeps activities indexed by name, each
 * child's parent composite, the root, the declared variables in declaration order and a namespace
 * context. addActivity and setRoot build the name index that getActivity, validate and handleError
 * depend on. validate checks the root, then every other activity's output variable, assign targets
 * and expression dependencies, then the declared variables. At run time initialize evaluates the
 * variables into the context's resolver, and handleError records a failure and throws unless an
 * error link leaves the failing activity.
 */
package zero.assemble.flow.splice;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.parser.ParserException;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.ErrorUtils;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.RenderUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class SpliceFlow implements Flow {

	private final static String CLASS_NAME = SpliceFlow.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			SpliceFlow.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	private static final long serialVersionUID = 7823102359094904629L;

	public SpliceFlow(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Activity> T getActivity(String name) {
		// Returns null for an unknown name; the unchecked cast means a wrong target type surfaces
		// as a ClassCastException at the caller.
		return (T) activityMap.get(name);
	}

	@Override
	public void addActivity(CompositeActivity parent, Activity activity) {

		// The name is the map key, so a null name is rejected before the duplicate lookup.
		if (activity.getName() == null) {
			throw new ParserException("Activity name should not be null!"); //$NON-NLS-1$
		}

		// Names must be unique across the whole flow, not only within one parent, and the root's
		// name is already taken once setRoot has run.
		if (activityMap.containsKey(activity.getName())) {
			throw new ParserException("Duplicated activity with name \"" //$NON-NLS-1$
					+ activity.getName() + "\"!");//$NON-NLS-1$
		}

		// The child count is read at the moment of adding, so a composite whose children are added
		// after it still logs this warning.
		if (activity instanceof CompositeActivity
				&& ((CompositeActivity) activity).getChildren().size() == 0) {
			logger.log(Level.WARNING, "COMPOSITE_ACTIVITY_HAS_NO_CHILD",
					activity.getName());
		}

		parent.add(activity);

		// handleError reads this parent link to find where the error links of a failed activity
		// are declared.
		parentActivities.put(activity, parent);
		activityMap.put(activity.getName(), activity);
	}

	@Override
	public PersistPolicy getPersistPolicy() {
		return persistPolicy;
	}

	public void setPersistPolicy(PersistPolicy persistPolicy) {
		this.persistPolicy = persistPolicy;
	}

	@Override
	public void setRoot(Activity root) {
		this.root = root;
		// The root joins the name index but gets no parent entry.
		activityMap.put(root.getName(), root);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Activity> T getRoot() {
		return (T) root;
	}

	@Override
	public void declareVariable(String name, Expression value) {
		// A LinkedHashMap keeps declaration order, so initialize evaluates each variable after
		// every variable declared before it, and a later one can read an earlier one.
		if (variables.containsKey(name)) {
			throw new ParserException("Duplicated varible \"" + name + "\"!");//$NON-NLS-1$
		}
		variables.put(name, value);
	}

	@Override
	public void initialize(FlowContext context) {

		// update the namespace context
		XPathUtils.setCurrentNamespaceContext(namespaceContext);

		VariableResolver resolver = context.getVariableResolver();

		for (Map.Entry<String, Expression> entry : variables.entrySet()) {
			Object value = ExpressionHelper.eval(resolver, entry.getValue());
			resolver.setVariable(entry.getKey(), value);
		}
	}

	public String getExpressionLanguage() {
		return expressionLanguage;
	}

	public void setExpressionLanguage(String expressionLanguage) {
		this.expressionLanguage = expressionLanguage;
	}

	@Override
	public void validate() {
		((SpliceActivity) getRoot()).validate();

		for (Map.Entry<String, Activity> entry : activityMap.entrySet()) {
			Activity act = entry.getValue();
			// Every SpliceActivity in the map is skipped, not only the root; all other activities
			// get the output, assign and dependency checks.
			if (act instanceof SpliceActivity) {
				// the root activity, do nothing here
			} else {
				validateOutputVariable(entry, act);
				if (act instanceof AssignActivity) {
					validateAssign(act);
				}
				validateDataDependencies(act);
			}

		}
		validateVariables();
	}

	/**
	 * Declared variables may not depend on any activity name, since initialize evaluates them
	 * before activities run. For example, a variable referring to "fetch" fails when an activity
	 * "fetch" exists.
	 */
	public void validateVariables() {

		for (Map.Entry<String, Expression> entry : variables.entrySet()) {
			Expression expr = entry.getValue();
			Collection<String> dependencies = expr.getDataDependencies();

			for (String dependency : dependencies) {
				if (getActivity(dependency) != null) {
					throw new ParserException(
							"A variable can not refer to the output variable of other activities!"); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * A null activity yields false, so a dependency that names no activity passes. Only a real
	 * activity lacking an "outputVariable" attribute fails the check.
	 */
	private boolean withoutOutputVariable(Activity activity) {
		return activity != null
				&& AttributeUtils.getAttributes(activity).get("outputVariable") == null; //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	private void validateDataDependencies(Activity act) {

		Map<String, Object> attributes = AttributeUtils.getAttributes(act);
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String attr = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Expression) {
				// Every Expression-valued attribute is scanned; its dependencies are cast to a
				// List.
				List<String> dependencies = (List<String>) ((Expression) value)
						.getDataDependencies();
				for (String variable : dependencies) {
					Activity activity = getActivity(variable);
					if (withoutOutputVariable(activity)) {
						throw new ParserException("Activity \""
								+ variable //$NON-NLS-1$
								+ "\" has no output and can not be referred in the attribute \""
								+ attr //$NON-NLS-1$
								+ "\" of the activity '" + act.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}

		// Input values of activities that take inputs get the same check, but the message names
		// the referenced activity's type.
		if (act instanceof ActivityWithInput) {

			ActivityWithInput activityWithInputs = (ActivityWithInput) act;
			List<Input> inputList = activityWithInputs.getInputs();
			for (Input input : inputList) {
				if (input.getValue() != null) {
					Expression expression = input.getValue();

					if (expression != null) {
						for (String variable : expression
								.getDataDependencies()) {
							Activity activity = getActivity(variable);
							if (withoutOutputVariable(activity)) {
								throw new ParserException(
										"Activity \"" //$NON-NLS-1$
												+ activity.getType()
												+ "\" has no output and can not be referred in the input of \"" //$NON-NLS-1$
												+ act.getName() + "\""); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}
	}

	private void validateAssign(Activity act) {
		List<AssignActivity.Copy> copies = ((AssignActivity) act).getCopy();

		for (AssignActivity.Copy copy : copies) {
			String to = copy.getTo();
			// A copy target may not equal any activity name, the root included, or the copy would
			// overwrite that activity's output.
			if (activityMap.keySet().contains(to)) {
				throw new ParserException(
						"The attribute \"to\" of \"copy\"" //$NON-NLS-1$ 
								+ " in AssignActivity \"" + act.getName() //$NON-NLS-1$
								+ "\" can not be the name of other activity \""
								+ to + "\""); //$NON-NLS-1$
			}
		}
	}

	private void validateOutputVariable(Map.Entry<String, Activity> entry,
			Activity act) {

		String outputVariable = (String) AttributeUtils.getAttributes(act).get(
				"outputVariable"); //$NON-NLS-1$

		// An activity may name its output after itself but not after another activity. For
		// example, activity "a" with outputVariable "a" passes, while outputVariable "b" fails
		// when activity "b" exists.
		if (outputVariable != null && activityMap.keySet().contains(outputVariable)
				&& !outputVariable.equals(entry.getKey())) {
			throw new ParserException("The value of outputVariable of the activity "//$NON-NLS-1$
					+ entry.getKey()
					+ " can not be equal with the name of the activity " + outputVariable); //$NON-NLS-1$
		}
	}

	@Override
	public Map<String, Expression> getVariables() {
		return variables;
	}

	/**
	 * A HashMap gives no iteration order, so when several activities are invalid, which error
	 * validate reports first is not fixed.
	 */
	private Map<String, Activity> activityMap = new HashMap<String, Activity>();
	private Activity root = null;
	private Map<String, Expression> variables = new LinkedHashMap<String, Expression>();
	private String name = null;
	private String expressionLanguage = "Groovy"; //$NON-NLS-1$
	private PersistPolicy persistPolicy = PersistPolicy.on;
	private FlowNamespaceContext namespaceContext = new FlowNamespaceContext();

	@Override
	public void handleError(FlowContext context, Activity activity,
			Throwable exception) throws FlowException {

		boolean hasErrorLink = false;

		CompositeActivity parent = null;
		// A failed composite is its own lookup scope, so its error links are searched among its
		// own links.
		if (activity instanceof CompositeActivity) {
			parent = (CompositeActivity) activity;
		} else {
			parent = parentActivities.get(activity);
		}

		// For a failed activity "fetch" the resolver gets "fetch_Exception" holding the error map;
		// SpliceActivity failures are not recorded.
		if (!(activity instanceof SpliceActivity)) {
			// record the exception
			VariableResolver resolver = context.getVariableResolver();
			resolver.setVariable(activity.getName() + "_Exception",
					ErrorUtils.buildErrorMap(exception));
		}
		
		if (parent instanceof SpliceActivity) {
			hasErrorLink = ((SpliceActivity) parent)
					.hasErrorOutgoingLinks(activity);
		} else {
			// look up error links in the delegate's inner composite activity
			SpliceActivity inner = (SpliceActivity) ((CompositeActivityDelegate) (Object) parent)
					.getInnerCompositeActivity();
			hasErrorLink = inner.hasErrorOutgoingLinks(activity);
		}

		if (!hasErrorLink) {

			// Reads "/request/flow/validation", which defaults to true; when it is false,
			// handleError returns without throwing for unlinked errors.
			boolean doValidation = (Boolean) GlobalContext.zget(
					"/request/flow/validation", true);

			if (doValidation && activity instanceof CompositeActivity) {
				// A composite's failure is rethrown unchanged when it is already a FlowException,
				// so nested failures are not wrapped again on the way up.
				if (exception instanceof FlowException) {
					throw (FlowException) exception;
				} else {
					throw new FlowException(exception);
				}
			} else if (doValidation) {
				// Other activities are wrapped with a message naming the activity, the flow
				// location and the cause.
				throw new FlowException("Unhandled exception on activity \"" //$NON-NLS-1$
						+ activity.getName() + "\" of flow "
						+ context.getFlowLocation() + " : "
						+ exception.getMessage(), exception);
			}

		}
	}

	@Override
	public void complete(FlowContext context) {
		// complete and passivate both end with a possible request redirect, while activate does
		// nothing.
		RenderUtils.redirectRequestIfNecessary();
	}

	@Override
	public void passivate(FlowContext context) {
		RenderUtils.redirectRequestIfNecessary();
	}

	@Override
	public void activate(FlowContext context) {
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	/**
	 * Keyed by activity object and filled only by addActivity, so the root has no entry here.
	 */
	private Map<Activity, CompositeActivity> parentActivities = new HashMap<Activity, CompositeActivity>();
}
