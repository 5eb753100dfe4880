/*
 * Builds a reply activity from its element. The HTTP method comes from the element's local name,
 * url, view and outputUri are copied as plain strings (null where absent), and redirect is turned
 * into an expression by the flow's expression parser. Unlike the receive parsers, it sets no
 * output variable.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReplyActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The parser for the reply activity
 * 
 * 
 */
public class ReplyActivityParser extends ActivityParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.splice.parser.ActivityParser#newActivity(zero.assemble.flow.splice
	 * .SpliceFlow, javax.xml.namespace.QName, java.lang.String,
	 * javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		// For example, "replyPUT" gives the method "PUT".
		String httpMethod = activityQN.getLocalPart().substring("reply".length());
		ReplyActivity reply = new ReplyActivity(name, httpMethod);

		String url = reader.getAttributeValue("", "url");
		reply.setUrl(url);

		String view = reader.getAttributeValue("", "view");
		reply.setView(view);

		String outputUri = reader.getAttributeValue("", "outputUri");
		reply.setOutputUri(outputUri);

		String redirect = reader.getAttributeValue("", "redirect");
		reply.setRedirect(ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(redirect));
		return reply;
	}
}
