/*
 * Wraps an Abdera element describing an input, reading and writing its name and occurrence as
 * attributes through the inherited attribute accessors.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

public class Input extends ElementWithTags {
	private static final String OCCURRENCE = "occurrence";
	private static final String NAME = "name";

	public Input(Element internal) {
		super(internal);
	}
	
	public String getName() {
		return getAttributeValue(NAME);
	}
	
	public String getOccurrence() {
		return getAttributeValue(OCCURRENCE);
	}
	
	public void setOccurrence(String occurrence) {
		setAttributeValue(OCCURRENCE, occurrence);
	}
}
