/*
 * Builds a PickActivity from pick and its choice children. Each choice is either a message choice
 * keyed by url or a timeout choice keyed by for or until. Other children go to the base parser.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.PickActivity;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The parser of pick name="n", whose choice children wait on a request (url="selector", the
 * request's data into outputVariable) or on a time (for="duration" or until="dateTime").
 */
public class PickActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		PickActivity pick = new PickActivity(name);
		String outputVariable = reader.getAttributeValue("", "outputVariable");
		// Without an outputVariable attribute, the name that Utils.getDefaultVariableName derives
		// from the activity name is used.
		pick.setOutputVariable(outputVariable == null ? Utils.getDefaultVariableName(name) : outputVariable);
		return pick;
	}

	@Override
	protected boolean parseChild(SpliceFlow flow, SpliceActivity parent, Activity activity, XMLStreamReader reader) throws Exception {
		if (!reader.getName().equals(Constants.QN_CHOICE)) {
			return super.parseChild(flow, parent, activity, reader);
		}
		PickActivity pick = (PickActivity) activity;
		String name = reader.getAttributeValue("", "name");
		String url = reader.getAttributeValue("", "url");
		String _for = reader.getAttributeValue("", "for");
		String until = reader.getAttributeValue("", "until");
		// url is tested first, so a choice that has both url and for becomes a message choice and
		// its for is ignored. for and until are passed on together, and either may be null. A
		// choice with none of url, for or until is rejected.
		if (name == null) {
			throw new ParserException("A <choice> of pick \"" + pick.getName() + "\" must have a name!");
		} else if (url != null) {
			pick.addIncommingMessageChoice(name, url, reader.getAttributeValue("", "outputVariable"));
		} else if (_for != null || until != null) {
			pick.addTimeoutChoice(name, _for, until);
		} else {
			throw new ParserException("The <choice> \"" + name + "\" of pick \"" + pick.getName() + "\" needs \"url\", \"for\" or \"until\"!");
		}
		Utils.toEndElement(reader, Constants.QN_CHOICE);
		return true;
	}
}
