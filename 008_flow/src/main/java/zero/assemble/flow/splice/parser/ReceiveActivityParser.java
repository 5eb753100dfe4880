/*
 * Builds a receive activity from its element. The HTTP method comes from the element's local name,
 * and the url and output variable come from its attributes; the output variable defaults to a name
 * derived from the activity name.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReceiveActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The parser for the receive activity
 * 
 * 
 */
public class ReceiveActivityParser extends ActivityParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.splice.parser.ActivityParser#newActivity(zero.assemble.flow.splice
	 * .SpliceFlow, javax.xml.namespace.QName, java.lang.String,
	 * javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		// The method is whatever follows "receive" in the local name: "receivePOST" gives "POST",
		// and a bare "receive" gives an empty string.
		String httpMethod = activityQN.getLocalPart().substring("receive".length());
		ReceiveActivity receive = new ReceiveActivity(name, httpMethod);

		String url = reader.getAttributeValue("", "url");
		String outputVariable = reader.getAttributeValue("", "outputVariable");
		if (outputVariable == null) {
			outputVariable = Utils.getDefaultVariableName(name);
		}

		receive.setUrl(url);
		receive.setOutputVariable(outputVariable);

		return receive;
	}

}
