package zero.assemble.flow.core.activity;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;

/**
 * Runs its body again and again while the condition holds; the condition is evaluated before each
 * pass.
 */
public class WhileActivity extends CompositeActivityDelegate {
	private static final long serialVersionUID = 2870347779932711745L;

	private Expression condition;

	public WhileActivity(CompositeActivity body) {
		super(body);
	}

	public Expression getCondition() {
		return condition;
	}

	public void setCondition(Expression condition) {
		this.condition = condition;
	}

	public String getType() {
		return "while";
	}

	public void initialize(ActivityContext context) {
	}

	public boolean execute(ActivityContext context) throws Exception {
		return loop(context);
	}

	public boolean resume(ActivityContext context, Trigger trigger) throws Exception {
		return getInnerCompositeActivity().resume(context, trigger) && loop(context);
	}

	/**
	 * @return true when the condition no longer holds, false when a pass waits
	 */
	private boolean loop(ActivityContext context) throws Exception {
		while (ExpressionHelper.evalBoolean(context.getFlowContext().getVariableResolver(), condition)) {
			if (!getInnerCompositeActivity().execute(context)) {
				return false;
			}
		}
		return true;
	}
}
