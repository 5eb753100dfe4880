/*
 * Turns an in-memory SpliceFlow into nested maps and lists that a JSON Serializer writes out; the
 * conversion only goes one way, because toObject always throws. write casts its argument and hands
 * the toJson result to the serializer. toJson collects the flow-level fields, the variables, the
 * activities, the connections and the namespaces. Activities are walked recursively: each
 * composite whose inner activity is a SpliceActivity is converted against that inner activity.
 * Every SpliceActivity's link map is keyed by target activity name. The same map feeds an
 * activity's "sources", the rewriting of its input values and the flat "connections" list.
 */
package zero.assemble.flow.splice;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.core.activity.AssignActivity.Copy;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.expression.GroovyExpression;
import zero.assemble.flow.splice.PickActivity.Choice;
import zero.assemble.flow.splice.SpliceActivity.Link;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.json.Serializer;
import zero.json.converters.Converter;

public class SpliceFlowConverter implements Converter {

	public void write(Object obj, Map<Object, String> refMap,
			String jref, Serializer serializer)
			throws IllegalArgumentException, IntrospectionException,
			IllegalAccessException, InvocationTargetException, IOException {

		// The cast means a non-SpliceFlow argument fails with ClassCastException. refMap and jref
		// are passed through untouched.
		serializer.write(toJson((SpliceFlow) obj), refMap, jref);
	}

	/**
	 * The flow's root must be a SpliceActivity and its namespace context a FlowNamespaceContext,
	 * or the casts below fail. The finished flow map is wrapped under the single key "flow".
	 */
	public Map<String, Object> toJson(SpliceFlow spliceflow) {
		Map<String, Object> flowJson = new HashMap<String, Object>();
		List<Activity> acts = ((SpliceActivity) spliceflow.getRoot())
				.getChildren();

		// Optional keys are left out entirely when null, rather than written as null.
		// persistPolicy is stored as its toString text.
		if (spliceflow.getExpressionLanguage() != null) {
			flowJson.put("expressionLanguage",
					spliceflow.getExpressionLanguage());
		}

		if (spliceflow.getPersistPolicy() != null) {
			flowJson.put("persistPolicy", spliceflow.getPersistPolicy()
					.toString());
		}

		flowJson.put("name", spliceflow.getName());

		// flow variables
		List<Object> variables = variableTOJSON(spliceflow);
		flowJson.put("variables", variables);

		// flow activities
		SpliceActivity spliceActivity = (SpliceActivity) spliceflow.getRoot();
		List<Object> activities = activitiesToJSON(spliceActivity, acts);
		flowJson.put("activities", activities);

		// links
		List<Object> connections = generateLinks(spliceActivity);
		flowJson.put("connections", connections);

		// namespace
		Map<String, Object> namespaces = new HashMap<String, Object>();
		Iterator iter = ((FlowNamespaceContext) spliceflow
				.getNamespaceContext()).getPrefixes();
		while (iter.hasNext()) {
			String prefix = (String) iter.next();
			// The empty default prefix and the reserved xml and xmlns prefixes are skipped, so
			// only declared prefixes reach "namespaces".
			if (!"".equals(prefix) && !"xml".equals(prefix) && !"xmlns".equals(prefix)) {
				String namespaceURI = spliceflow.getNamespaceContext()
						.getNamespaceURI(prefix);
				namespaces.put(prefix, namespaceURI);
			}
		}
		flowJson.put("namespaces", namespaces);

		Map<String, Object> spliceJson = new HashMap<String, Object>();
		spliceJson.put("flow", flowJson);

		return spliceJson;

	}

	/**
	 * Each activity becomes a map holding type, name, properties, inputs and sources, plus extra
	 * keys chosen by kind. spliceActivity is the container whose link map holds this level's
	 * links. Nested activities are therefore passed their own inner SpliceActivity, so their links
	 * are looked up in the right scope.
	 */
	@SuppressWarnings({ "rawtypes" })
	private List<Object> activitiesToJSON(SpliceActivity spliceActivity, List<Activity> acts) {
		
		List<Object> activities = new ArrayList<Object>();
		Iterator iterActivity = acts.iterator();
		while (iterActivity.hasNext()) {
			Activity activity = (Activity) iterActivity.next();
			Map<String, Object> activityJson = new HashMap<String, Object>();

			// activity 的type 和name
			activityJson.put("type", activity.getType());
			activityJson.put("name", activity.getName());

			// activity attributes
				List<Object> attrs = attributesToJSON(activity);

				activityJson.put("properties", attrs);
		
			// activity's inputs
			List<Object> inputs = inputsToJSON(spliceActivity, activity);

			// inputsToJSON returns an empty list rather than null, so "inputs" is present even for
			// activities without inputs.
			if (inputs != null) {
				activityJson.put("inputs", inputs);
			}

			// activity's sources
			sourceToJSON(spliceActivity, activity.getName(),activityJson);

			// nested activities for composites, copies for assign, choices for pick
			if (activity instanceof CompositeActivityDelegate) {
				// The composite test comes first, so a delegate is never also emitted as an assign
				// or a pick. A composite whose inner activity is not a SpliceActivity gets no
				// nested "activities" or "connections".
				List<Activity> innerActs = ((CompositeActivityDelegate) activity)
						.getChildren();

				CompositeActivity innerActivity = ((CompositeActivityDelegate) activity)
						.getInnerCompositeActivity();
				// Inner SpliceActivity holds the nested activities and links.
				if (innerActivity instanceof SpliceActivity) {
					List<Object> innerActsJson = activitiesToJSON(
							(SpliceActivity) innerActivity, innerActs);
					activityJson.put("activities", innerActsJson);
					activityJson.put("connections",
							generateLinks((SpliceActivity) innerActivity));
				}
			} else if (activity.getType().equals("assign")) {
				// The "assign" type string is trusted to mean the object is an AssignActivity.
				// Each Copy becomes a map with "to" and "from".
				List<Copy> copylist = ((AssignActivity) activity).getCopy();
				List<Object> copies = new ArrayList<Object>(copylist.size());
				Map<String, Object> copyJson;
				for (Copy copy : copylist) {
					copyJson = new HashMap<String, Object>();
					copyJson.put("to", copy.getTo());
					copyJson.put("from", copy.getFrom());
					copies.add(copyJson);
				}
				activityJson.put("copies", copies);
			} else if (activity.getType().equals("pick")) {
				List<Object> choices = new ArrayList<Object>();
				List<Choice> choicelist = new ArrayList<Choice>();

				// Choices are copied from the map's values, so their output order follows that
				// map's iteration order.
				choicelist.addAll(((PickActivity) activity).getChoices()
						.values());
				Map<String, Object> choiceJson;
				for (Choice choice : choicelist) {
					choiceJson = new HashMap<String, Object>();
					choiceJson.put("name", choice.getName());

					if (choice.getOutputVariable() != null) {
						choiceJson.put("outputVariable",
								choice.getOutputVariable());
					}
					// At most one trigger is written per choice, with url preferred over for, and
					// for over until.
					if (choice.getUrl() != null) {
						choiceJson.put("url", choice.getUrl());
					} else if (choice.getFor() != null) {
						choiceJson.put("for", choice.getFor());
					} else if (choice.getUntil() != null) {
						choiceJson.put("until", choice.getUntil());
					}

					choices.add(choiceJson);
				}
				activityJson.put("choices", choices);
			}

			activities.add(activityJson);
		}
		return activities;
	}

	/**
	 * Each flow variable becomes a name/value pair whose value is the expression text. Every
	 * variable value must be an Expression or the cast fails.
	 */
	private List<Object> variableTOJSON(SpliceFlow spliceflow) {
		Map<String, Object> variableJson;
		List<Object> variables = new ArrayList<Object>();

		for (String varName : spliceflow.getVariables().keySet()) {
			variableJson = new HashMap<String, Object>();
			variableJson.put("name", varName);
			variableJson.put("value",
					((Expression) spliceflow.getVariables().get(varName)).getExpression());

			variables.add(variableJson);
		}

		return variables;
	}

	@SuppressWarnings("rawtypes")
	private void sourceToJSON(SpliceActivity spliceActivity, String activityName, Map<String, Object> actJson) {
		// The links looked up here are those whose target is this activity. With no entry,
		// "sources" is omitted; if every link is a data link, "sources" is an empty list.
		List<Link> links = spliceActivity.getLinkMap().get(activityName);
		if (links != null) {
			List<Object> linkArray = new ArrayList<Object>();
			Iterator iterLink = links.iterator();
			while (iterLink.hasNext()) {
				Map<String, Object> linkJson = new HashMap<String,Object>();
				Link link = (Link) iterLink.next();
				// Here error is the string "yes" or "no", while generateLink writes the same flag
				// as a boolean.
				if (link.isErrorLink()) {
					linkJson.put("error", "yes");
				} else {
					linkJson.put("error", "no");
				}
				// Data links are left out of sources; they surface instead through input rewriting
				// and the connections list.
				if (!link.isDataLink()) {
					linkJson.put("source", link.getSource());
					if (link.getExpr() != null) {
						linkJson.put("transitionCondition", link.getExpr().getExpression());
					}
					linkArray.add(linkJson);
				}
			}
			actJson.put("sources", linkArray);
		}

	}

	private List<Object> attributesToJSON(Activity activity) {
		List<Object> attrs = new ArrayList<Object>();
		// GroovyExpression values are reduced to their expression text; all other values are
		// stored as they are.
		Map<String, Object> attributes = AttributeUtils.getAttributes(activity);
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String attr = entry.getKey();
			if (attr.equals("outputVariable") && ((String)attributes.get(attr)).equals(activity.getName())) { // an output variable named after the activity is skipped.
				continue;
			}
			Map<String, Object> attrJson = new HashMap<String, Object>();
			attrJson.put("name", attr);
			Object value = entry.getValue();
			if (value instanceof GroovyExpression) {
				attrJson.put("value",
						((GroovyExpression) value).getExpression());
			} else {
				attrJson.put("value", value);
			}
			attrs.add(attrJson);

		}

		return attrs;
	}

	/**
	 * An activity contributes inputs only if it implements ActivityWithInput. Null name, value,
	 * file and content-type fields are omitted from each input map.
	 */
	private List<Object> inputsToJSON(SpliceActivity spliceActivity, Activity activity) {
		List<Object> inputs = new ArrayList<Object>();
		if (activity instanceof ActivityWithInput) {
			List<Input> actInputs = ((ActivityWithInput) activity).getInputs();
			Iterator<Input> iter = actInputs.iterator();
			while (iter.hasNext()) {
				Input in = iter.next();
				Map<String, Object> inputJson = new HashMap<String, Object>();

				if (in.getName() != null) {
					inputJson.put("name", in.getName());
				}

				if (in.getValue() != null) {
					String value = convertInputAsALink(spliceActivity, activity,
							in.getValue().getExpression());
					inputJson.put("value", value);
				}

				if (in.getFile() != null) {
					inputJson.put("file", in.getFile());
				}

				if (in.getContentType() != null) {
					inputJson.put("content-type", in.getContentType());
				}
				inputs.add(inputJson);
			}
		}

		return inputs;
	}

	/**
	 * Maps an input value that names a link's output back to the link source. Example: a data link
	 * from "fetch" into this activity turns an input of "fetch" or "fetch_Exception" into "fetch".
	 * An input of "other" is returned unchanged. The first matching link wins.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes"})
	private String convertInputAsALink(SpliceActivity spliceActivity, Activity activity,
			String inputValue) {
		String value = inputValue;
		Map<String, List<Link>> linkMap = spliceActivity.getLinkMap();
		List<Link> links = linkMap.get(activity.getName());
		if (links != null) {
			Iterator it = links.iterator();
			while (it.hasNext()) {
				Link l = (Link) it.next();
				String dataOutput = ((Link) l).getSource();
				// Error outputs are addressed by the source name plus the "_Exception" suffix.
				String errorOutput = ((Link) l).getSource().concat("_Exception");
				// an input naming a data or error link's output is mapped to the link source
				if (((((Link) l).isDataLink()) || (((Link) l).isErrorLink()))
						&& (inputValue.equals(dataOutput) || inputValue.equals(errorOutput))) {
					value = ((Link) l).getSource();
					break;
				}
			}
		}

		return value;
	}

	/**
	 * Reading JSON back into the model is not supported; every call throws.
	 */
	public Object toObject(Object json) {
		throw new UnsupportedOperationException(
				"Do not support the convertion from JSON model to in-memory model");
	}

	/**
	 * Flattens the link map into one list with an entry for every link, data links included, in
	 * the map's iteration order.
	 */
	private List<Object> generateLinks(SpliceActivity spliceActivity) {
		List<Object> connections = new ArrayList<Object>();
		Map<String, List<Link>> linkMap = spliceActivity.getLinkMap();
		for (Entry<String, List<Link>> entry : linkMap.entrySet()) {
			String activityName = entry.getKey();
			List<Link> linkList = entry.getValue();

			for (Link link : linkList) {
				connections.add(generateLink(activityName, link));
			}
		}

		return connections;
	}

	/**
	 * The map key becomes targetStep and the link source becomes sourceStep. container is always
	 * the empty string, and condition is the empty string when the link has no expression.
	 */
	private Map generateLink(String activity, Link link) {
		Map<String, Object> linkJSON = new HashMap<String, Object>();
		linkJSON.put("container", "");
		linkJSON.put("targetStep", activity);
		linkJSON.put("sourceStep", link.getSource());
		linkJSON.put("isDataLink", link.isDataLink());
		linkJSON.put("condition",
				(link.getExpr() != null ? link.getExpr().getExpression() : ""));
		linkJSON.put("error", link.isErrorLink());
		return linkJSON;
	}

}
