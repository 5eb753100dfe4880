/*
 * Parses while, whose condition attribute becomes a code expression. Every child that is not input
 * or source is handed to the parseActivity event, which adds it to the body composite wrapped by
 * the delegate.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.splice.SpliceWhileActivity;

/**
 * The parser of while name="n" condition="expression", whose child elements are the activities of
 * its body.
 */
public class WhileActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		String condition = reader.getAttributeValue("", "condition");
		if (condition == null) {
			throw new ParserException("<while> \"" + name + "\" must have a \"condition\" attribute!");
		}
		SpliceWhileActivity activity = new SpliceWhileActivity(name);
		activity.setCondition(ExpressionParserFactory.instance.getParser(flow).createExpression(condition));
		return activity;
	}

	@Override
	protected boolean parseChild(SpliceFlow flow, SpliceActivity parent, Activity activity, XMLStreamReader reader) throws Exception {
		// Returns true in every case, so an unknown element never reaches the base parser's
		// unexpected-element error; it is parsed as an activity of the body instead.
		if (!super.parseChild(flow, parent, activity, reader)) {
			parseActivity(flow, body(activity), reader);
		}
		return true;
	}

	@Override
	protected void endActivity(SpliceFlow flow, Activity activity) {
		// Runs after all body children have been added, so data links are processed over the
		// complete body.
		Utils.processDataLink(flow, body(activity));
	}

	static SpliceActivity body(Activity activity) {
		return (SpliceActivity) ((CompositeActivityDelegate) activity).getInnerCompositeActivity();
	}
}
