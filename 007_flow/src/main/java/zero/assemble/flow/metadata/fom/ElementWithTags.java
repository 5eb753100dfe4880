package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;

/**
 * An element of the component namespace in a service description.
 */
public class ElementWithTags extends ElementWrapper {

	public ElementWithTags(Element internal) {
		super(internal);
	}
}
