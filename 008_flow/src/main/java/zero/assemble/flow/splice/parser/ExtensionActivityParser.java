/*
 * Builds an activity for an element that has no dedicated parser, choosing its class from the
 * metadata registered for the element's QName. Every attribute except name and outputVariable
 * becomes an expression made by the flow's expression parser and is stored under its local name.
 * The output variable falls back to a name derived from the activity name.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.BaseActivity;
import zero.assemble.flow.splice.EventHandlerActivity;
import zero.assemble.flow.splice.ExtensionActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The extension activity parser
 * 
 * 
 */
public class ExtensionActivityParser extends ActivityParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.splice.parser.ActivityParser#newActivity(zero.assemble.flow.splice
	 * .SpliceFlow, javax.xml.namespace.QName, java.lang.String,
	 * javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		Metadata metadata = null;

		// get metadata
		metadata = MetadataHelper.getMetadata(activityQN);

		BaseActivity activity = null;
		// If the metadata is null or carries no event, the result is a plain ExtensionActivity;
		// setMetadata still runs, so it may receive null.
		if (null != metadata && null != metadata.getEvent()) {
			activity = new EventHandlerActivity(activityQN, name, metadata.getEvent());
		} else
			activity = new ExtensionActivity(activityQN, name);
		activity.setMetadata(metadata);

		int count = reader.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attrName = reader.getAttributeLocalName(i);
			String attrValue = reader.getAttributeValue(i);
			if (!attrName.equals("name") && !attrName.equals("outputVariable")) {
				// The factory reflectively instantiates a new parser on every call, so a fresh
				// parser is created for each attribute.
				Expression expr = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(attrValue);
				activity.setAttribute(attrName, expr);
			}
		}

		String outputVariable = reader.getAttributeValue("", "outputVariable");
		if (outputVariable == null) {
			outputVariable = Utils.getDefaultVariableName(name);
		}
		activity.setOutputVariable(outputVariable);

		return activity;
	}
}
