package zero.assemble.flow.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A part of the metadata of an activity or service, with its tags (the "tags" entry of its map,
 * or the comma-separated "tags" attribute of its element).
 */
public class ElementWithTags implements Serializable {
	private static final long serialVersionUID = -1417240394011305725L;

	private final List<String> tags = new ArrayList<String>();

	public ElementWithTags() {
	}

	public ElementWithTags(zero.assemble.flow.metadata.fom.ElementWithTags element) {
		addTags(element.getAttributeValue("tags"));
	}

	public ElementWithTags(Map<String, Object> map) {
		Object tags = map.get("tags");
		if (tags instanceof List) {
			for (Object tag : (List<?>) tags) {
				this.tags.add(String.valueOf(tag));
			}
		} else if (tags != null) {
			addTags(tags.toString());
		}
	}

	private void addTags(String text) {
		if (text != null && text.trim().length() > 0) {
			tags.addAll(Arrays.asList(text.trim().split("\\s*,\\s*")));
		}
	}

	public List<String> getTags() {
		return tags;
	}
}
