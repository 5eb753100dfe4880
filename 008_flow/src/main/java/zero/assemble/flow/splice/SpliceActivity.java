/*
 * Schedules the children of a composite activity through links kept per target child, whose
 * true/false states live in the FlowContext under generated link names. Links are registered with
 * addDataDependency and addControl, validate checks their sources, and initilazeChildren clears
 * every link state to null before a run. After each child finishes, nextChildren sets that child's
 * outgoing links, then picks ready children whose join holds, disabling the rest and spreading
 * false along their links.
 */
package zero.assemble.flow.splice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.activity.BaseCompositeActivity;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.parser.ParserException;

public class SpliceActivity extends BaseCompositeActivity {

	private static final long serialVersionUID = -1496261488248491185L;
	private static final String CLASS_NAME = SpliceActivity.class.getCanonicalName();

	private static final Logger logger =
			Logger.getLogger(CLASS_NAME, SpliceActivity.class.getPackage().getName() + ".messages");

	public SpliceActivity(String name) {
		super(name);
	}

	/**
	 * Creates and stores an empty Control on first lookup, so asking about a child with no links
	 * also adds an entry that getLinkMap later returns with an empty list.
	 */
	private Control getControl(String activity) {
		Control control = controlMap.get(activity);

		if (control == null) {
			control = new Control();
			controlMap.put(activity, control);
		}

		return control;
	}

	/**
	 * Records a data link that must be true for activity to run. Repeating the same source and
	 * error flag is ignored; the same source with the opposite flag throws ParserException.
	 */
	public void addDataDependency(String activity, String source, boolean isErrorLink) {
		Control control = getControl(activity);
		for (Link link : control.getLinks()) {
			if (link.isDataLink() && link.getSource().equals(source) && link.getTarget().equals(activity)) {
				if (isErrorLink != link.isErrorLink()) {
					throw new ParserException("Referenced variable of source data \"" + source
							+ "\" and its exception variable in activity \"" + activity
							+ "\" in the same time, please check conflict references.");
				}
				// the same data dependency is already registered
				return;
			}
		}
		control.add(activity, source, true, null, isErrorLink);
	}

	public void addControl(String activity, String source) {
		addControl(activity, source, null, false);
	}

	/**
	 * No duplicate check here; a null expr makes the link true whenever the source ends with the
	 * outcome the link follows.
	 */
	public void addControl(String activity, String source, Expression expr, boolean isErrorLink) {
		Control control = getControl(activity);
		control.add(activity, source, false, expr, isErrorLink);
	}

	private Map<String, Control> controlMap = new HashMap<String, Control>();

	@Override
	public void validate() {
		super.validate();

		// A link whose source is not a child would never get a state, so its target could never
		// become ready.
		for (Map.Entry<String, Control> entry : controlMap.entrySet()) {
			for (Link link : entry.getValue().getLinks()) {
				String linkSource = link.getSource();
				if (getChild(linkSource) == null) {
					throw new FlowException("Invalid control link in activity " + entry.getKey()
							+ ": source attribute \"" + linkSource + "\" can not be found.");
				}
			}
		}
	}

	/**
	 * Returns the children that may start now, an empty list while others are still executing or
	 * suspended, or null once no child is INITIALIZED; currentActivity is the child that just
	 * finished, or null.
	 */
	protected List<Activity> nextChildren(ActivityContext activityContext, Activity currentActivity) {
		FlowContext context = activityContext.getFlowContext();

		List<Activity> activities = new ArrayList<Activity>();
		boolean hasAvailableActivities = false;
		boolean disableActivityFlag = false;

		if (currentActivity != null) {
			evaluateOutgoingLinks(context, currentActivity);
		}

		try {
			// Disabling a child sets its outgoing links false, which can settle further targets,
			// so the scan repeats until a pass disables nothing: if B is disabled, a C linked only
			// from B is disabled in the next pass.
			do {
				disableActivityFlag = false;
				for (Activity activity : children) {
					ActivityState state = context.getState(activity);

					switch (state) {
						case INITIALIZED: {
							// Chosen children stay INITIALIZED across passes, so this keeps them
							// from being added twice.
							if (!activities.contains(activity)) {
								Control control = getControl(activity.getName());
								if (control.getLinks().isEmpty()) {
									// Receive, reply-receive and pick children without incoming
									// links go to the front of the list.
									if (!((activity instanceof ReceiveActivity)
											|| (activity instanceof ReceiveReplyActivity)
											|| (activity instanceof PickActivity))) {
										activities.add(activity);
									} else {
										activities.add(0, activity);
									}
								} else {
									// A child with links waits until all of them have a state,
									// then runs or is disabled according to the join.
									if (control.isReady(context)) {
										boolean flag = control.eval(context);
										if (flag) {
											activities.add(activity);
										} else {
											context.disableActivity(activity);
											evaluateOutgoingLinks(context, activity);
											disableActivityFlag = true;
										}
									}
								}
							}
						}
							break;
						case EXECUTING:
						case SUSPENDED:
							hasAvailableActivities = true;
							break;
						default:

					}
				}
			} while (disableActivityFlag);

			// With nothing running or ready, any child still INITIALIZED can never start and is
			// reported; otherwise null marks the composite as done.
			if (!hasAvailableActivities) {
				if (activities.isEmpty()) {
					List<String> unexecutableActivities = new ArrayList<String>();
					for (Activity activity : children) {
						ActivityState state = context.getState(activity);
						if (state == ActivityState.INITIALIZED) {
							unexecutableActivities.add(activity.getName());
						}
					}

					if (!unexecutableActivities.isEmpty()) {
						throw new FlowException("The following activities could not be executed "
								+ unexecutableActivities.toString());
					} else {
						activities = null;
					}
				}
			}

			return activities;
		} catch (Exception ex) {
			throw new FlowException("Exception in finding the available activities in " + this.getName(), ex);
		}
	}

	@Override
	public void initilazeChildren(ActivityContext context) {
		super.initilazeChildren(context);

		for (Activity activity : children) {
			Control control = getControl(activity.getName());
			for (Link link : control.getLinks()) {
				String linkName = link.getLinkName();
				context.getFlowContext().setLinkState(linkName, null);
			}
		}
	}

	/**
	 * Sets every link whose source is the given child from that child's current state; a failing
	 * expression is logged and rethrown naming source, target and expression.
	 */
	private void evaluateOutgoingLinks(FlowContext context, Activity currentActivity) throws FlowException {
		ActivityState activityState = context.getState(currentActivity);

		for (Activity child : children) {
			Control control = getControl(child.getName());
			for (Link link : control.getLinks()) {
				if (link.getSource().equals(currentActivity.getName())) {
					try {
						link.evaluate(context, activityState);
					} catch (ExpressionException e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.log(Level.WARNING, "FAILED_TO_EVALUATE_LINK", new Object[] { link.getSource(),
									child.getName(), link.getExpr().getExpression(), e.getMessage() });
						}
						throw new FlowException("Failed to evaluate the transition expression \""
								+ link.getExpr().getExpression() + "\" which control source is \"" + link.getSource()
								+ "\" in activity \"" + child.getName() + "\".", e);
					}
				}
			}
		}
	}

	/**
	 * Links from other sources are skipped, and the scan stops at the first error link, so a later
	 * error link is not hidden by an earlier normal one.
	 */
	public boolean hasErrorOutgoingLinks(Activity currentActivity) {
		boolean hasErrorLink = false;
		_activityLoop: for (Activity child : children) {
			Control control = getControl(child.getName());

			_linkLoop: for (Link link : control.getLinks()) {
				if (!link.getSource().equals(currentActivity.getName())) {
					continue;
				}
				hasErrorLink = link.isErrorLink();
				if (hasErrorLink) {
					break _linkLoop;
				}
			}

			if (hasErrorLink) {
				break _activityLoop;
			}
		}
		return hasErrorLink;
	}

	/**
	 * Each value is the Control's own list, not a copy, so changes through it alter the registered
	 * links.
	 */
	public Map<String, List<Link>> getLinkMap() {
		Map<String, List<Link>> result = new HashMap<String, List<Link>>();
		for (Map.Entry<String, Control> entry : controlMap.entrySet()) {
			result.put(entry.getKey(), entry.getValue().links);
		}

		return result;
	}

	private static class Control implements Serializable {

		private static final long serialVersionUID = -1735_0308_5724_2123416L;
		private List<Link> links = new ArrayList<Link>();

		public List<Link> getLinks() {
			return links;
		}

		public void add(String target, String source, boolean isDataLink, Expression expr, boolean isErrorLink) {
			links.add(new Link(target, source, isDataLink, expr, isErrorLink, links.size()));
		}

		public boolean isReady(FlowContext context) {
			for (Link link : links) {
				Boolean linkState = context.getLinkState(link.getLinkName());
				if (linkState == null) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Data links combine as AND, control links as OR: with A(control,false), B(control,true),
		 * C(data,true) the result is true, while C false returns false at once; with only data
		 * links the control part counts as met.
		 */
		public boolean eval(FlowContext context) {
			boolean hasControlLink = false;
			boolean controlJoin = false;

			assert isReady(context);

			for (Link link : links) {
				String linkName = link.getLinkName();

				Boolean linkState = context.getLinkState(linkName);

				assert (linkState != null);

				if (!link.isDataLink()) {
					hasControlLink = true;

					if (linkState.booleanValue()) {
						controlJoin = true;
					}
				} else {
					if (!linkState.booleanValue()) {
						return false;
					}
				}
			}

			if (!hasControlLink) {
				controlJoin = true;
			}

			return controlJoin;
		}
	}

	public static class Link implements Serializable {
		private static final long serialVersionUID = -1496261488248491815L;

		private String linkName;
		private String source;
		private String target;
		private boolean dataLink;
		private boolean errorLink;

		private Expression expr;

		/**
		 * index is the position in the target's list, so repeated links from one source get
		 * distinct names such as _link_a_b_0 and _link_a_b_1.
		 */
		public Link(String target, String source, boolean isDataLink, Expression expr, boolean errorLink, int index) {
			this.linkName = "_link_" + source + "_" + target + "_" + index;
			this.target = target;
			this.source = source;
			this.dataLink = isDataLink;
			this.expr = expr;
			this.errorLink = errorLink;
		}

		public String getSource() {
			return source;
		}

		public String getTarget() {
			return target;
		}

		public boolean isDataLink() {
			return dataLink;
		}

		public boolean isErrorLink() {
			return errorLink;
		}

		public Expression getExpr() {
			return expr;
		}

		public String getLinkName() {
			return linkName;
		}

		/**
		 * A normal link follows its expression on completion and is false on failure, an error
		 * link the reverse, and a disabled source always gives false; the assertion expects one
		 * evaluation per link after initilazeChildren cleared it.
		 */
		public Boolean evaluate(FlowContext ctxt, ActivityState sourceState) {
			String linkName = this.getLinkName();

			Boolean value = null;

			assert ctxt.getLinkState(linkName) == null;

			switch (sourceState) {
				case COMPLETED:
					if (isErrorLink()) {
						value = Boolean.FALSE;
					} else {
						value = evaluateExpresson(ctxt);
					}
					break;
				case FAILED:
					if (isErrorLink()) {
						value = evaluateExpresson(ctxt);
					} else {
						value = Boolean.FALSE;
					}
					break;
				case DISABLED:
					value = Boolean.FALSE;
					break;
				default:
					assert false;
			}

			ctxt.setLinkState(linkName, value);

			return value;
		}

		/**
		 * A link without an expression counts as true.
		 */
		private boolean evaluateExpresson(FlowContext ctxt) {
			boolean value = true;
			if (this.expr != null) {
				value = ExpressionHelper.evalBoolean(ctxt.getVariableResolver(), this.expr);
			}
			return value;
		}
	}

	@Override
	public String getType() {
		return "splice";
	}

}
