/*
 * Assigns flow variables. On execute it runs its copies in list order: each evaluates its
 * expression against the instance's variable resolver and stores the result under the copy's
 * target name. It then reports itself done, without registering a trigger.
 */
package zero.assemble.flow.core.activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;

/**
 * Sets variables: each copy evaluates its "from" expression and stores the value in the variable
 * named by "to", in order.
 */
public class AssignActivity implements Activity {
	private static final long serialVersionUID = 6793815925447214270L;

	private final String name;
	private final List<Copy> copies = new ArrayList<Copy>();

	public AssignActivity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return "assign";
	}

	/**
	 * Returns the live list, so copies are added by appending to it; list order is the order in
	 * which they run.
	 */
	public List<Copy> getCopy() {
		return copies;
	}

	public void initialize(ActivityContext context) {
	}

	public boolean execute(ActivityContext context) throws Exception {
		FlowContext flowContext = context.getFlowContext();
		// When two copies write the same target, the later one's value is the one that stays.
		for (Copy copy : copies) {
			flowContext.setVariable(copy.getTo(), ExpressionHelper.eval(flowContext.getVariableResolver(), copy.expression));
		}
		return true;
	}

	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		// Only reached for a waiting activity, and execute never leaves this one waiting.
		return false;
	}

	public static class Copy implements Serializable {
		private static final long serialVersionUID = -1962328425187040346L;

		private final String from;
		private final String to;
		private final Expression expression;

		public Copy(String from, String to, Expression expression) {
			this.from = from;
			this.to = to;
			this.expression = expression;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		/**
		 * Only the compiled expression is evaluated or consulted here; the from text is kept just
		 * for getFrom.
		 */
		public Collection<String> getDataDependencies() {
			return expression.getDataDependencies();
		}
	}
}
