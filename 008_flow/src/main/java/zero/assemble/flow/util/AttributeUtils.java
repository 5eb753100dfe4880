package zero.assemble.flow.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.metadata.Attribute;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.splice.ActivityWithAttribute;
import zero.core.context.GlobalContext;

/**
 * Utility class dealing with attributes.
 */
public class AttributeUtils {

	/**
	 * The class name.
	 */
	private static final String CLASS_NAME = AttributeUtils.class.getCanonicalName();

	/**
	 * The logger.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * Retrieves attributes from an activity.
	 * 
	 * @param activity
	 *            The activity
	 * @return The attributes as name/value pairs. If the activity has no
	 *         attributes an empty map will be returned.
	 */
	public static Map<String, Object> getAttributes(Activity activity) {
		final Map<String, Object> attributesMap;
		if (activity instanceof ActivityWithAttribute) {
			ActivityWithAttribute awa = (ActivityWithAttribute) activity;
			attributesMap = awa.getAttributes();
		} else {
			attributesMap = new HashMap<String, Object>();
		}
		return attributesMap;
	}

	/**
	 * Fills in missing attributes from their "config" URI or their default value.
	 * 
	 * @param metadata
	 *            The metadata describing the attributes
	 * @param params
	 *            The attribute values, completed in place
	 */
	public static void checkParams(Metadata metadata, Map params) {
		for (Attribute attribute : metadata.getAttributes()) {
			String name = attribute.getName();
			if (!params.containsKey(name)) {
				Object value = null;
				String config = attribute.getConfig();
				if (config != null) {
					value = GlobalContext.zget(config);
					if (value == null) {
						throw new RuntimeException("Missing configuration for attribute \"" + name + "\" of \""
								+ metadata.getName() + "\", please add the value for \"" + config + "\" into zero.config");
					}
				} else
					value = attribute.getDefaultValue();
				if (value != null) {
					params.put(name, value.toString());
				} else if (attribute.isRequired()) {
					throw new RuntimeException("Missing attribute \"" + name + "\" of \"" + metadata.getName() + "\"");
				}
			}
		}
	}
}
