/*
 * Checks conversion of maps, lists and beans to DOM with ObjectToDomImpl, printed through
 * XMLSerializer, and to and from JSON with Json. It also covers how each format writes an object
 * graph that refers back to itself. A plain Context is installed globally before the tests, with
 * no application config loaded.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.xml.ObjectToDomImpl;
import zero.xml.XMLSerializer;

class ObjectToDomAndJsonTest {

    /**
     * A bean with one getter and two public fields; both kinds become elements. The next field is
     * used to build a cycle.
     */
    public static class Item {
        public String note = "n";
        public Item next;

        public String getName() {
            return "item";
        }
    }

    @BeforeAll
    static void context() {
        GlobalContext.setContext(new Context());
    }

    /**
     * The node from toXml holds the root element as its first child, which is the part printed.
     */
    private static String xml(Node node) {
        StringWriter w = new StringWriter();
        XMLSerializer.serialize(w, node.getFirstChild());
        return w.toString();
    }

    @Test
    void objectToDomWritesMapsBeansAndCycles() throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", 1);
        map.put("b", java.util.Arrays.asList("x", "1"));
        // List entries become item elements with an index attribute, and numbers become text.
        assertEquals("<root><a>1</a><b><item index=\"0\">x</item><item index=\"1\">1</item></b></root>",
                xml(new ObjectToDomImpl().toXml(map, false, "root")));

        Item item = new Item();
        // With no root name, the element is named after the nested class. Its children are in
        // alphabetical order, and the null next becomes an empty element.
        assertEquals("<ObjectToDomAndJsonTest.Item><name>item</name><next/><note>n</note></ObjectToDomAndJsonTest.Item>",
                xml(new ObjectToDomImpl().toXml(item, false, null)));

        item.next = item;
        // With true, every element gets an id in document order. The repeated bean becomes an
        // element whose idref points at the root's id 1 instead of being expanded again.
        assertEquals("<cycle id=\"1\"><name id=\"2\">item</name><next id=\"3\"><ObjectToDomAndJsonTest.Item id=\"4\" idref=\"1\"/></next>"
                        + "<note id=\"5\">n</note></cycle>",
                xml(new ObjectToDomImpl().toXml(item, true, "cycle")));
    }

    @Test
    void jsonRoundTripsAndRestoresReferences() throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        List<Object> list = new ArrayList<Object>();
        map.put("s", "q\"\n\u00e9");
        map.put("n", 3);
        map.put("list", list);
        list.add(1.5);
        list.add(map);
        list.add(new Item());
        String json = Json.encode(map);
        // Keys follow the LinkedHashMap's insertion order. The string escapes the quote and
        // newline but keeps é. The list's reference back to the root map is written as a $jref
        // object, and the bean's properties appear as name, note and next.
        assertEquals("{\"s\":\"q\\\"\\n\u00e9\",\"n\":3,\"list\":[1.5,{\"$jref\":\"\"},{\"name\":\"item\",\"note\":\"n\",\"next\":null}]}", json);

        // Decoding with true turns the $jref back into the decoded root map itself. The whole
        // number 3 comes back as a Long.
        Map<?, ?> back = (Map<?, ?>) Json.decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), true);
        assertEquals(3L, back.get("n"));
        assertSame(back, ((List<?>) back.get("list")).get(1));
        // The second argument gives indented output, with two spaces per level.
        assertEquals("{\n  \"a\": [\n    true,\n    null\n  ]\n}",
                Json.encode(Map.of("a", java.util.Arrays.asList(true, null)), true));
    }
}
