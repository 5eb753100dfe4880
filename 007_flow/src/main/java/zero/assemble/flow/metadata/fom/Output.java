package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

/**
 * The output element of a service description.
 */
public class Output extends ElementWithTags {

	public Output(Element internal) {
		super(internal);
	}
}
