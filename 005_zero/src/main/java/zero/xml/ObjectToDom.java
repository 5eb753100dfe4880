package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;

/**
 * Converts an object graph to a DOM document.
 */
public interface ObjectToDom {

    /**
     * @param idRefs          give elements id attributes, so repeated objects can refer to them
     * @param rootElementName the root element's name, or null for the object's class name
     */
    public Document toXml(Object bean, boolean idRefs, String rootElementName)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException;
}
