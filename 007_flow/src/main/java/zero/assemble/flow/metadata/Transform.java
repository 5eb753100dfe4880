package zero.assemble.flow.metadata;

import java.io.Serializable;

import org.apache.abdera.model.Link;

/**
 * A stylesheet link of a service description: the format it makes (title), its media type and
 * its URL.
 */
public class Transform implements Serializable {
	private static final long serialVersionUID = -4600930167232926330L;

	private final String format;
	private final String type;
	private final String stylesheet;

	public Transform(Link link) {
		format = link.getTitle();
		type = link.getAttributeValue("type");
		stylesheet = link.getAttributeValue("href");
	}

	public String getFormat() {
		return format;
	}

	public String getType() {
		return type;
	}

	public String getStylesheet() {
		return stylesheet;
	}
}
