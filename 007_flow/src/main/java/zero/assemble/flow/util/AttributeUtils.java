/*
 * Reads activity attribute values and fills in missing call parameters from metadata.
 * getAttributes returns the map an ActivitySupport already holds. For other activities it calls
 * one getter for each attribute listed in the activity type's metadata. checkParams completes a
 * parameter map in place from configuration or defaults, and rejects missing required values.
 */
package zero.assemble.flow.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.metadata.Attribute;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.ActivitySupport;
import zero.core.context.GlobalContext;

public class AttributeUtils {

    private static final String CLASS_NAME = AttributeUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private static final Class[] EMPTY_PARAMETER_CLASSES = new Class[] {};
    private static final Object[] EMPTY_PARAMETER_LIST = new Object[] {};

    public static Map<String, Object> getAttributes(Activity activity) {
        Map<String, Object> attributesMap = null;

        String type = activity.getType();
        // The activity type string becomes a QName with only a local part, which is used for the
        // metadata lookup.
        QName qname = new QName(type);
        if (activity instanceof ActivitySupport) {
            ActivitySupport activitySupport = (ActivitySupport) activity;
            // The activity's own map is returned directly, not copied into a new map.
            attributesMap = activitySupport.getAttributes();
        } else {
            attributesMap = new HashMap<String, Object>();
            Metadata data = MetadataHelper.getMetadata(qname);
            if (data != null) {
                List<Attribute> actAttrs = data.getAttributes();
                if (actAttrs != null) {
                    for (Iterator<Attribute> iter = actAttrs.iterator(); iter.hasNext();) {
                        Attribute attr = iter.next();
                        String getterName = getAttributeGetterName(attr.getName());
                        try {
                            // Each getter is looked up as a public no-argument method. A missing
                            // getter or a failing call is logged and that attribute is skipped,
                            // and null values are left out of the map.
                            Method method = activity.getClass().getMethod(getterName, EMPTY_PARAMETER_CLASSES);
                            Object value = method.invoke(activity, EMPTY_PARAMETER_LIST);
                            if (value != null) {
                                attributesMap.put(attr.getName(), value);
                            }
                        } catch (Exception ex) {
                            logger.logp(Level.WARNING, CLASS_NAME, "getAttributes", ex.getMessage(), ex);
                        }
                    }
                }
            }
        }

        return attributesMap;
    }

    /**
     * Splits the name on hyphens and capitalizes each part; e.g. "max-retry-count" becomes
     * "getMaxRetryCount".
     */
    private static String getAttributeGetterName(String attrName) {
        final String[] names = attrName.split("-");
        final StringBuilder buffer = new StringBuilder("get");
        for (String name : names) {
            buffer.append(name.substring(0, 1).toUpperCase());
            buffer.append(name.substring(1));
        }
        return buffer.toString();
    }

    public static void checkParams(Metadata metadata, Map params) {
        for (Attribute attribute : metadata.getAttributes()) {
            String name = attribute.getName();
            // Only names absent from params are filled; a key already present is left as is, even
            // if its value is null.
            if (!params.containsKey(name)) {
                Object value = null;
                String config = attribute.getConfig();
                if (config != null) {
                    // A config key means the value must come from global configuration, and its
                    // absence there is an error even when the attribute is optional.
                    value = GlobalContext.zget(config);
                    if (value == null) {
                        throw new RuntimeException("Missing configuration for attribute \"" + name + "\" of \""
                                + metadata.getName() + "\", please add the value for \"" + config + "\" into "
                                + "zero.config");
                    }
                } else {
                    value = attribute.getDefaultValue();
                }
                if (value != null) {
                    // Values are stored as strings; e.g. a default of 30 becomes "30".
                    params.put(name, value.toString());
                } else {
                    if (attribute.isRequired()) {
                        throw new RuntimeException("Missing attribute \"" + name + "\" of \"" + metadata.getName()
                                + "\"");
                    }
                }
            }
        }
    }
}
