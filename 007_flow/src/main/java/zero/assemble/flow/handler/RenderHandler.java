/*
 * Writes a flow's output, read from "/request/flow/output", to the HTTP response, choosing how by
 * the output's type. StAX event streams and DOM nodes are written as XML, raw input streams are
 * copied as bytes, and every other value is rendered as JSON or written as text. When no
 * Content-Type has been set, XML output is inspected so that an Atom feed root gets
 * "application/atom+xml" and any other root gets "text/xml". The status is set to 200 after any
 * branch finishes without an exception.
 */
package zero.assemble.flow.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedConstants;
import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.MIME;
import zero.core.connection.utils.DataUtilities;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.xml.XMLSerializer;

public class RenderHandler {
   private static final String CLASS_NAME = RenderHandler.class.getCanonicalName();
   private static final Logger logger = Logger.getLogger(CLASS_NAME, RenderHandler.class.getPackage().getName() + ".messages");


   private static final String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";

   /**
    * These two are used only for the DOM check; the stream branch compares against
    * FeedConstants.ATOM10_FEED_QN.
    */
   public final String ATOM10_NS = "http://www.w3.org/2005/Atom";
   public final QName FEED_QN = new QName(ATOM10_NS, "feed");

   public void onRender() {
      OutputStream outputStream = (OutputStream) GlobalContext.zget("/request/outputStream");
      Writer writer = (Writer) GlobalContext.zget("/request/writer");
      Object value = GlobalContext.zget("/request/flow/output");
      // The "#0" suffix reads the first value of the outgoing header, which is null when none has
      // been set.
      String contentType = (String) GlobalContext.zget(RESPONSE_CONTENTTYPE+"#0");
      try {
         if (value instanceof XMLEventReader) {
            XMLEventReader reader = (XMLEventReader) value;
            XMLEventWriter ew = StAXUtils.instance.getOutputFactory().createXMLEventWriter(outputStream);
            // Events up to the first start element are read ahead to learn the root name, then
            // replayed to the writer so none are lost; the rest of the stream is copied by
            // ew.add(reader) below.
            if (contentType == null) {
               List<XMLEvent> buffer = new ArrayList<XMLEvent>();
               XMLEvent event = null;
               do {
                  event = reader.nextEvent();
                  buffer.add(event);
               } while (!event.isStartElement());
               if (event.asStartElement().getName().equals(FeedConstants.ATOM10_FEED_QN)) {
                  GlobalContext.zput(RESPONSE_CONTENTTYPE, "application/atom+xml");
               } else {
                  GlobalContext.zput(RESPONSE_CONTENTTYPE, "text/xml");
               }
               for (XMLEvent e : buffer) {
                  ew.add(e);
               }
            }


            ew.add(reader);
            ew.flush();
            reader.close();
         } else if (value instanceof Node) {
            Node node = null;
            // A Document is unwrapped to its root element so the Atom check sees the real root.
            if (value instanceof Document) {
               node = ((Document) value).getDocumentElement();
            } else {
               node = (Node) value;
            }
            if (contentType == null) {
               // The root must match both the local name and the namespace; a root named "feed"
               // with no namespace counts as plain XML.
               if (FEED_QN.getLocalPart().equals(node.getLocalName()) && node.getNamespaceURI() != null && node.getNamespaceURI().equals(FEED_QN.getNamespaceURI())) {
                  GlobalContext.zput(RESPONSE_CONTENTTYPE, "application/atom+xml");
               } else {
                  GlobalContext.zput(RESPONSE_CONTENTTYPE, "text/xml");
               }

            }
            Writer w = new OutputStreamWriter(outputStream, "utf-8");
            XMLSerializer.serialize(w, node);
         } else if (value instanceof InputStream) {
            // Stream contents are copied as they are, with no Content-Type chosen here.
            DataUtilities.writeToOutputStream(outputStream, value, null);
         } else {
            MIME mime = new MIME(contentType);
            // A JSON type, or no Content-Type at all, sends the value through the JSON view.
            if (mime.isJSON() || mime.getType() == null) {
               GlobalContext.zput(RESPONSE_CONTENTTYPE, "application/json");
               GlobalContext.zput("/request/json/output", value);
               GlobalContext.zput("/request/view", "JSON");
               ViewEngine.render();
            } else {
               // Concatenating with "" turns a null value into the text "null" instead of failing.
               writer.write(value + "");
            }
         }
         GlobalContext.zput("/request/status", 200);
      } catch (IOException ex) {
         throw new RuntimeException(ex);
      } catch (XMLStreamException ex) {
         throw new RuntimeException(ex);
      }
   }

}
