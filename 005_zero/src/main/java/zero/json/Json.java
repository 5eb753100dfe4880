/*
 * Encoding hands the value to a Serializer with a fresh ReferenceMap. Decoding reads the whole
 * stream as UTF-8 text and walks it with a recursive-descent Decoder whose pos field moves forward
 * through the text. Only whitespace may follow the top-level value. With resolveRefs, the decoded
 * tree is walked again, and reference maps are swapped in place for the nodes their paths name,
 * measured from the root.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.json.internal.ReferenceMap;

/**
 * JSON text to and from Java values. Decoding gives maps (in document order), lists, strings,
 * Long for integers that fit in a long, Double for other numbers, booleans and null.
 */
public class Json {

    public static String encode(Object value)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        return encode(value, false);
    }

    /**
     * @param pretty indent nested values, one per line
     */
    @SuppressWarnings("unchecked")
    public static String encode(Object value, boolean pretty)
            throws IllegalArgumentException, IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        StringWriter writer = new StringWriter();
        // A new ReferenceMap per call keeps tracking state from carrying over between encodings;
        // "" is the root's path.
        new Serializer(writer, pretty).write(value, new ReferenceMap(), "");
        return writer.toString();
    }

    public static Object decode(InputStream in) throws IOException {
        return decode(in, false);
    }

    /**
     * @param resolveRefs replace each {"$jref": path} written by the Serializer with the value it
     *                    refers to, restoring shared and cyclic references
     */
    public static Object decode(InputStream in, boolean resolveRefs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads stays intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Decoder decoder = new Decoder(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        Object value = decoder.value();
        decoder.skipSpace();
        // Rejects trailing text, e.g. "1 2" or "{} x", with an error at the offset of the extra
        // text.
        if (decoder.pos < decoder.text.length()) {
            throw decoder.error("Unexpected text after the value");
        }
        return resolveRefs ? resolve(value, value, new IdentityHashMap<Object, Object>()) : value;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object resolve(Object value, Object root, IdentityHashMap<Object, Object> done) {
        // A reference is only a one-entry map whose JREF value is a String; a map with other keys
        // is kept as ordinary data.
        if (value instanceof Map && ((Map) value).size() == 1 && ((Map) value).get(Serializer.JREF) instanceof String) {
            Object target = root;
            // Empty steps are skipped, so a leading slash is harmless and "" names the root. For
            // "/a/0", the walk takes root.get("a") and then, if that is a list, element 0; if it
            // is a map, key "0".
            for (String step : ((String) ((Map) value).get(Serializer.JREF)).split("/")) {
                if (step.length() > 0) {
                    target = (target instanceof Map) ? ((Map) target).get(step) : ((List) target).get(Integer.parseInt(step));
                }
            }
            return target;
        }
        // The IdentityHashMap records each container by identity, so a container reached twice is
        // walked only once.
        if ((value instanceof Map || value instanceof List) && done.put(value, value) == null) {
            if (value instanceof Map) {
                for (Map.Entry entry : ((Map<Object, Object>) value).entrySet()) {
                    // setValue and list.set rewrite the decoded containers in place rather than
                    // copying them.
                    entry.setValue(resolve(entry.getValue(), root, done));
                }
            } else if (value instanceof List) {
                List list = (List) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, resolve(list.get(i), root, done));
                }
            }
        }
        return value;
    }

    private static class Decoder {
        final String text;
        /**
         * Offset of the next unread character; each reader moves it past what it consumed, and
         * error() reports it.
         */
        int pos = 0;

        Decoder(String text) {
            this.text = text;
        }

        Object value() throws IOException {
            skipSpace();
            if (pos >= text.length()) {
                throw error("Unexpected end of input");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                // LinkedHashMap keeps document order. A repeated key keeps its first position but
                // takes the last value.
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                pos++;
                // consume skips whitespace, so "{ }" is an empty object. A trailing comma, as in
                // {"a":1,}, fails in string() with Expected '"'.
                if (!consume('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                    } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                if (!consume(']')) {
                    do {
                        // A trailing comma, as in [1,], reaches number() with no digits, so both
                        // parses fail and the error is Invalid value.
                        list.add(value());
                    } while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            // Literals are matched by prefix only: "trueX" reads true and leaves "X", which then
            // fails as a missing ',' or bracket or as trailing text.
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            return number();
        }

        private Object number() throws IOException {
            int start = pos;
            boolean decimal = false;
            // Collects the longest run of number characters without checking JSON grammar; parsing
            // decides validity. "12" gives Long 12, "1.5e3" gives Double 1500.0, and "1-2" fails
            // as Invalid value.
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                decimal |= "eE.".indexOf(text.charAt(pos)) >= 0;
                pos++;
            }
            try {
                String number = text.substring(start, pos);
                if (!decimal) {
                    try {
                        // A run with no '.', 'e' or 'E' that is too large for a long, e.g.
                        // 9223372036854775808, falls through to Double.
                        return Long.valueOf(number);
                    } catch (NumberFormatException e) {
                        // outside the range of a long: read it as a Double below
                    }
                }
                return Double.valueOf(number);
            } catch (NumberFormatException e) {
                // pos goes back to the start of the run, so the reported offset points at the bad
                // value, not past it.
                pos = start;
                throw error("Invalid value");
            }
        }

        private String string() throws IOException {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                // A backslash as the very last character is appended as itself, and the loop then
                // ends with Unterminated string.
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u':
                            if (pos + 4 > text.length()) throw error("Invalid escape");
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                            break;
                        // Any other escaped character is kept as it stands, e.g. \x reads as x.
                        default: // '"', '\\', '/'
                    }
                }
                sb.append(c);
            }
            throw error("Unterminated string");
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean consume(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws IOException {
            if (!consume(c)) {
                throw error("Expected '" + c + "'");
            }
        }

        IOException error(String message) {
            // Returns the exception rather than throwing it, so callers write "throw error(...)"
            // and each branch visibly ends there.
            return new IOException(message + " at offset " + pos + " of the JSON text");
        }
    }
}
