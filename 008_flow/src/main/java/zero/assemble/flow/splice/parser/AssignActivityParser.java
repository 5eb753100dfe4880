/*
 * Parses an assign element into an AssignActivity. Each copy child becomes a Copy of its from
 * text, its target variable and the expression made by Utils.getAssignExpression. Input and source
 * children fall through to the base parser.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * The parser of assign name="n" with copy from="expression" to="variable" children.
 */
public class AssignActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		return new AssignActivity(name);
	}

	@Override
	protected boolean parseChild(SpliceFlow flow, SpliceActivity parent, Activity activity, XMLStreamReader reader) throws Exception {
		// Any child other than copy is left to the base parser, which rejects elements it does not
		// know.
		if (!reader.getName().equals(Constants.QN_COPY)) {
			return super.parseChild(flow, parent, activity, reader);
		}
		AssignActivity assign = (AssignActivity) activity;
		Utils.validateCopy(reader, assign);
		String from = reader.getAttributeValue("", "from");
		String to = reader.getAttributeValue("", "to");
		// The target must pass the same name check as activity names, or parsing stops.
		if (!Utils.checkName(to)) {
			throw new ParserException("<copy> of Assign activity '" + assign.getName() + "' can not assign to \"" + to + "\"!");
		}
		assign.getCopy().add(new AssignActivity.Copy(from, to, Utils.getAssignExpression(flow, from, to)));
		Utils.toEndElement(reader, Constants.QN_COPY);
		return true;
	}
}
