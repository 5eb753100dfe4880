/*
 * Parses forEach the same way as while and shares its body handling. Instead of a condition
 * attribute, it needs a valid itemName and at least one input, and the input is checked once all
 * children are read.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.splice.SpliceForEachActivity;

/**
 * The parser of forEach name="n" itemName="variable", with one input (the collection) and the
 * activities of its body as child elements.
 */
public class ForEachActivityParser extends WhileActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		String itemName = reader.getAttributeValue("", "itemName");
		if (!Utils.checkName(itemName)) {
			throw new ParserException("<forEach> \"" + name + "\" must have a valid \"itemName\" attribute!");
		}
		SpliceForEachActivity activity = new SpliceForEachActivity(name);
		activity.setItemName(itemName);
		return activity;
	}

	@Override
	protected void endActivity(SpliceFlow flow, Activity activity) {
		// Inputs can only be counted after the children are read, so the check sits here. super
		// then processes the data links of the body.
		if (((SpliceForEachActivity) activity).getInputs().isEmpty()) {
			throw new ParserException("<forEach> \"" + activity.getName() + "\" must have an <input>!");
		}
		super.endActivity(flow, activity);
	}
}
