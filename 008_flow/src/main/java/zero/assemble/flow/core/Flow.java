package zero.assemble.flow.core;

import java.io.Serializable;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import zero.assemble.flow.core.activity.CompositeActivity;

/**
 * A parsed flow: its activities under one root, its variables and its policies. One flow serves
 * every instance.
 */
public interface Flow extends Serializable {
	String getName();

	<T extends Activity> T getActivity(String name);

	void addActivity(CompositeActivity parent, Activity activity);

	PersistPolicy getPersistPolicy();

	void setRoot(Activity root);

	<T extends Activity> T getRoot();

	void declareVariable(String name, Expression value);

	void initialize(FlowContext context);

	void validate();

	Map<String, Expression> getVariables();

	/**
	 * Called when an activity failed; throws when nothing in the flow handles the error.
	 */
	void handleError(FlowContext context, Activity activity, Throwable exception) throws FlowException;

	void complete(FlowContext context);

	void passivate(FlowContext context);

	void activate(FlowContext context);

	NamespaceContext getNamespaceContext();
}
