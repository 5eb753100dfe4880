/*
 * Builds a receive-reply activity, reading the HTTP method from the element's local name and url,
 * view, outputUri and redirect from its attributes. The output variable defaults to a name derived
 * from the activity name. Only redirect becomes an expression, made by the flow's expression
 * parser; the other values are stored as plain strings, null where absent.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReceiveReplyActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The parser for the receive-reply activity
 * 
 * 
 */
public class ReceiveReplyActivityParser extends ActivityParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.splice.parser.ActivityParser#newActivity(zero.assemble.flow.splice
	 * .SpliceFlow, javax.xml.namespace.QName, java.lang.String,
	 * javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		// Here the prefix is "receive-reply", so "receive-replyGET" yields "GET".
		String httpMethod = activityQN.getLocalPart().substring("receive-reply".length());
		ReceiveReplyActivity rrActivity = new ReceiveReplyActivity(name, httpMethod);

		String url = reader.getAttributeValue("", "url");
		String outputVariable = reader.getAttributeValue("", "outputVariable");
		if (outputVariable == null) {
			outputVariable = Utils.getDefaultVariableName(name);
		}
		String view = reader.getAttributeValue("", "view");
		String outputUri = reader.getAttributeValue("", "outputUri");
		String redirect = reader.getAttributeValue("", "redirect");

		rrActivity.setOutputVariable(outputVariable);
		rrActivity.setUrl(url);
		rrActivity.setView(view);
		rrActivity.setOutputUri(outputUri);
		rrActivity.setRedirect(ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(redirect));

		return rrActivity;
	}
}
