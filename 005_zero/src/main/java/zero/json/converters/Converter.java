package zero.json.converters;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;

/**
 * Writes objects of a registered class as JSON (registered under /config/json/converters, class
 * name to converter class name).
 */
public interface Converter {

    /**
     * Writes obj through the serializer, e.g. as a map built from it.
     */
    public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException;

    /**
     * @return the object for its decoded JSON form
     */
    public Object toObject(Object json);
}
