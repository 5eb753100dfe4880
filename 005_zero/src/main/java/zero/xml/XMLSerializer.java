/*
 * Writes a DOM node as XML text through an identity Transformer created for each call. Only a
 * whole Document gets an XML declaration, naming UTF-8.
 */
package zero.xml;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text; a document gets an XML declaration, other nodes don't.
 */
public class XMLSerializer {

    public static void serialize(Writer writer, Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (node instanceof Document) ? "no" : "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
        } catch (TransformerException e) {
            // TransformerException is checked; wrapping it lets callers call serialize without
            // declaring it.
            throw new RuntimeException(e);
        }
    }
}
