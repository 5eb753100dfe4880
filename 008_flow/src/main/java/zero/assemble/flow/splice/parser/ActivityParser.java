package zero.assemble.flow.splice.parser;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.splice.ActivityWithInput;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * Parses one activity element, as the handler of the event "parseActivity" (data: flow, parent,
 * localName, namespaceURI and the reader on the element's start). A subclass makes the activity;
 * this class checks its name and attributes, reads its input and source (control link) children,
 * adds it to the flow under its parent and leaves the reader on the element's end.
 */
public abstract class ActivityParser {

	public abstract Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader);

	public void onParseActivity() throws Exception {
		SpliceFlow flow = GlobalContext.zget("/event/flow");
		SpliceActivity parent = GlobalContext.zget("/event/parent");
		XMLStreamReader reader = GlobalContext.zget("/event/reader");
		QName qn = new QName((String) GlobalContext.zget("/event/namespaceURI", ""), (String) GlobalContext.zget("/event/localName"));

		String name = reader.getAttributeValue("", "name");
		try {
			parse(flow, parent, qn, name, reader);
		} catch (XMLStreamException ex) {
			throw new ParserException("Invalid flow format: " + ex.getMessage(), ex);
		}
	}

	private void parse(SpliceFlow flow, SpliceActivity parent, QName qn, String name, XMLStreamReader reader) throws Exception {
		if (!Utils.checkName(name)) {
			throw new ParserException("The name \"" + name + "\" of <" + qn.getLocalPart() + "> is not a valid activity name!");
		}
		Utils.validateAttributes(qn, reader);
		Activity activity = newActivity(flow, qn, name, reader);
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.END_ELEMENT && reader.getName().equals(qn)) {
				break;
			}
			if (event == XMLStreamConstants.START_ELEMENT && !parseChild(flow, parent, activity, reader)) {
				throw new ParserException("Unexpected element <" + reader.getLocalName() + "> in activity \"" + name + "\"!");
			}
		}
		endActivity(flow, activity);
		Utils.validateInputs(activity, qn);
		flow.addActivity(parent, activity);
	}

	/**
	 * Reads a child element of the activity, up to its end.
	 * 
	 * @return false for an element the activity does not take
	 */
	protected boolean parseChild(SpliceFlow flow, SpliceActivity parent, Activity activity, XMLStreamReader reader) throws Exception {
		QName qn = reader.getName();
		if (qn.equals(Constants.QN_INPUT) && activity instanceof ActivityWithInput) {
			Utils.validateInputAttribute(reader);
			String value = reader.getAttributeValue("", "value");
			Expression expression = value == null ? null : ExpressionParserFactory.instance.getParser(flow).createExpression(value);
			((ActivityWithInput) activity).addInput(new Input(reader.getAttributeValue("", "name"), expression,
					reader.getAttributeValue("", "content-type"), reader.getAttributeValue("", "file")));
		} else if (qn.equals(Constants.QN_SOURCE)) {
			String source = reader.getAttributeValue("", "activity");
			if (source == null) {
				throw new ParserException("<source> of activity \"" + activity.getName() + "\" must have an \"activity\" attribute!");
			}
			String condition = reader.getAttributeValue("", "transitionCondition");
			Expression expression = condition == null ? null : ExpressionParserFactory.instance.getParser(flow).createExpression(condition);
			parent.addControl(activity.getName(), source, expression, Utils.isErrorLink(reader.getAttributeValue("", "error")));
		} else {
			return false;
		}
		Utils.toEndElement(reader, qn);
		return true;
	}

	/**
	 * Called after the children of the activity were read.
	 */
	protected void endActivity(SpliceFlow flow, Activity activity) {
	}

	/**
	 * Parses a child activity element into the composite body, by firing "parseActivity".
	 */
	protected static void parseActivity(SpliceFlow flow, SpliceActivity body, XMLStreamReader reader) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("flow", flow);
		data.put("parent", body);
		data.put("localName", reader.getLocalName());
		data.put("namespaceURI", reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI());
		data.put("reader", reader);
		EventEngine.fire("parseActivity", data, SpliceParser.parserDispatcher);
	}
}
