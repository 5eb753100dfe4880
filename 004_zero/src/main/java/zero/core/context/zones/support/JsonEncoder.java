package zero.core.context.zones.support;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;
import zero.json.internal.ReferenceMap;

/**
 * JSON writer of the persistent zones: only JSON types (null, strings, numbers, booleans, maps,
 * collections, arrays) are stored, so what is read back equals what was written.
 */
public class JsonEncoder extends Serializer {

    private JsonEncoder(Writer out) {
        super(out, false);
    }

    /**
     * @throws UnSupportedDataTypeException for a value of any other type
     */
    @SuppressWarnings("unchecked")
    public static void encode(Object value, Writer writer)
            throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
        new JsonEncoder(writer).write(value, new ReferenceMap(), "");
    }

    @Override
    protected void writeObject(Object value, Map<Object, String> refMap, String jref) {
        throw new UnSupportedDataTypeException(value);
    }
}
