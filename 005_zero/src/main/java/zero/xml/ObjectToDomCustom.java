package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Writes one object into a parent element. Converters registered under /config/xml/converters
 * (class name to converter class name) implement it.
 */
public interface ObjectToDomCustom {

    /**
     * @param objects the objects already written, with their ids
     * @param id      the id of the element being filled
     * @param parent  the converter to hand nested objects to
     * @return the last id used
     */
    public int toXml(Object bean, Element parentElement, Map<Object, String> objects, int id, boolean idRefs,
                     ObjectToDomCustom parent)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException;
}
