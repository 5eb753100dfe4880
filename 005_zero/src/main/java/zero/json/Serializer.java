/*
 * Writes a Java value graph as JSON text to a Writer, indented when pretty is set. write
 * dispatches on the value's type and recurses through maps, collections and arrays, while
 * writeObject handles enums, converter-backed objects and bean introspection, passing nested
 * values back to write. refMap travels through every call and records each container or object
 * with its path, so a repeat becomes a $jref reference. begin, next and end share the depth
 * counter that newLine indents by, so each begin needs a matching end.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.json.converters.Converter;
import zero.kernel.context.GlobalContextURIs;
import zero.util.ConverterFactory;

/**
 * Writes values as JSON: null, strings, numbers, booleans, maps, collections, arrays, enums, objects
 * with a registered Converter, and other objects as the map of their bean properties and public
 * fields. A map, collection, array or object met a second time is written as
 * {"$jref": path of its first occurrence}, so cycles end.
 */
public class Serializer {
    public static final String JREF = "$jref";

    protected final Writer out;
    protected final boolean pretty;
    /**
     * Nesting level used by newLine for indentation; begin raises it and end lowers it.
     */
    private int depth = 0;

    public Serializer(Writer out, boolean pretty) {
        this.out = out;
        this.pretty = pretty;
    }

    /**
     * @param refMap objects already written, with the path (jref) of each
     * @param jref   the path of value: "" for the root, then "/key" or "/index" per step
     */
    public void write(Object value, Map<Object, String> refMap, String jref)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof CharSequence || value instanceof Character) {
            writeString(value.toString());
        } else if ((value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
                || (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))) {
            out.write("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.write(value.toString());
        } else if (refMap.get(value) != null) {
            out.write("{\"" + JREF + "\":");
            writeString(refMap.get(value));
            out.write("}");
        } else if (value instanceof Map) {
            // Recorded before the entries are written, so a map that contains itself refers back
            // to its own path instead of recursing forever.
            refMap.put(value, jref);
            begin('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                first = next(first);
                // Keys of any type become strings through String.valueOf, and that string also
                // extends the path, e.g. key 3 under "/m" gives "/m/3".
                String key = String.valueOf(entry.getKey());
                writeString(key);
                out.write(pretty ? ": " : ":");
                write(entry.getValue(), refMap, jref + "/" + key);
            }
            end('}', first);
        } else if (value instanceof Collection || value.getClass().isArray()) {
            refMap.put(value, jref);
            // Primitive arrays cannot be cast to Object[], so toArray boxes each element through
            // reflection.
            Object[] items = (value instanceof Collection) ? ((Collection<?>) value).toArray() : toArray(value);
            begin('[');
            for (int i = 0; i < items.length; i++) {
                // The result of next is not needed here because i == 0 already marks the first
                // item.
                next(i == 0);
                write(items[i], refMap, jref + "/" + i);
            }
            // An empty array or collection is written as "[]" with no line break inside.
            end(']', items.length == 0);
        } else {
            writeObject(value, refMap, jref);
        }
    }

    /**
     * Writes a value that is not a JSON type.
     */
    protected void writeObject(Object value, Map<Object, String> refMap, String jref)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        // Enums are written by name and kept out of refMap, so a repeated constant stays a plain
        // string.
        if (value instanceof Enum) {
            writeString(((Enum<?>) value).name());
            return;
        }
        // Recorded before the converter or the properties run, so a nested value that points back
        // here is written as a reference to this path.
        refMap.put(value, jref);
        // A converter is looked up only when a global context exists; otherwise every such object
        // falls through to introspection.
        Converter converter = (GlobalContext.getContext() == null) ? null
                : ConverterFactory.<Converter>_getConverter(value, GlobalContextURIs.Config.Json.converters);
        if (converter != null) {
            converter.write(value, refMap, jref, this);
            return;
        }
        begin('{');
        boolean first = true;
        // Stopping introspection at Object leaves out getClass, which would otherwise appear as a
        // "class" property.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            if (getter != null && Modifier.isPublic(getter.getModifiers())) {
                first = property(first, pd.getName(), getter.invoke(value), refMap, jref);
            }
        }
        // getFields returns only public fields, including inherited ones; static and final fields
        // are skipped.
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                first = property(first, field.getName(), field.get(value), refMap, jref);
            }
        }
        end('}', first);
    }

    /**
     * Writes one name and value pair and returns false, so callers can assign the result to their
     * first flag.
     */
    private boolean property(boolean first, String name, Object value, Map<Object, String> refMap, String jref)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
        next(first);
        writeString(name);
        out.write(pretty ? ": " : ":");
        write(value, refMap, jref + "/" + name);
        return false;
    }

    private static Object[] toArray(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    private void begin(char c) throws IOException {
        out.write(c);
        depth++;
    }

    /**
     * Writes a comma before every item but the first, then the line break and indentation.
     */
    private boolean next(boolean first) throws IOException {
        if (!first) {
            out.write(',');
        }
        newLine();
        return false;
    }

    private void end(char c, boolean empty) throws IOException {
        // depth drops before newLine so the closing bracket lines up with the line of its opening
        // one.
        depth--;
        if (!empty) {
            newLine();
        }
        out.write(c);
    }

    private void newLine() throws IOException {
        if (pretty) {
            out.write('\n');
            for (int i = 0; i < depth; i++) {
                out.write("  ");
            }
        }
    }

    protected void writeString(String s) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                case '\n': out.write("\\n"); break;
                case '\r': out.write("\\r"); break;
                case '\t': out.write("\\t"); break;
                case '\b': out.write("\\b"); break;
                case '\f': out.write("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }
}
