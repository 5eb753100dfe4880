// Stand-in for the HTML filter framework's serializer (com.ibm.trl.acf.impl.html), which can't be had:
// the last stage of a filter chain, writing the events out as HTML text.
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;
import com.ibm.trl.html.InsTokenizer;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Writes SAX events as HTML. Character data is taken as HTML source text (escaped where it needs to
 * be) and written as it is; empty elements get no end tag; namespaces, entities and CDATA marks are
 * not written.
 */
public class StreamingSerializer extends AbstractFilter {
  private static final Set<String> EMPTY_TAGS = Set.of("area", "base", "basefont", "bgsound", "br",
      "col", "embed", "frame", "hr", "img", "input", "isindex", "link", "meta", "param");

  private final Writer out;
  private final StringBuffer sb = new StringBuffer();

  public StreamingSerializer(final Writer out) {
    this.out = out;
  }

  /** Formats &lt;localName a="v" ...&gt; with escaped values in reuse; attrs may be null. */
  public static String formatStartTag(final String localName, final Attributes attrs,
      final StringBuffer reuse) {
    reuse.setLength(0);
    reuse.append('<').append(localName);
    final StringBuffer esc = new StringBuffer();
    for (int i = 0, n = attrs != null ? attrs.getLength() : 0; i < n; i++) {
      final String name = attrs.getLocalName(i);
      reuse.append(' ').append(name == null || name.length() == 0 ? attrs.getQName(i) : name);
      reuse.append("=\"").append(InsTokenizer.escape(attrs.getValue(i), esc)).append('"');
    }
    return reuse.append('>').toString();
  }

  private void write(final String s) throws SAXException {
    try {
      out.write(s);
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  private static String name(final String localName, final String qName) {
    return localName != null && localName.length() > 0 ? localName : qName;
  }

  public void startElement(final String uri, final String localName, final String qName,
      final Attributes attrs) throws SAXException {
    write(formatStartTag(name(localName, qName), attrs, sb));
  }

  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {
    final String name = name(localName, qName);
    if (!EMPTY_TAGS.contains(name.toLowerCase()))
      write("</" + name + ">");
  }

  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    write(new String(ch, start, length));
  }

  public void ignorableWhitespace(final char[] ch, final int start, final int length)
      throws SAXException {
    characters(ch, start, length);
  }

  public void comment(final char[] ch, final int start, final int length) throws SAXException {
    write("<!--" + new String(ch, start, length) + "-->");
  }

  public void processingInstruction(final String target, final String data) throws SAXException {
    write("<?" + target + (data != null && data.length() > 0 ? " " + data : "") + ">");
  }

  public void skippedEntity(final String name) throws SAXException {
    write("&" + name + ";");
  }

  public void startDTD(final String name, final String publicId, final String systemId)
      throws SAXException {
    write("<!DOCTYPE " + name + (publicId != null ? " PUBLIC \"" + publicId + "\"" : "")
        + (systemId != null ? (publicId != null ? " \"" : " SYSTEM \"") + systemId + "\"" : "") + ">");
  }

  public void endDocument() throws SAXException {
    try {
      out.flush();
    } catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void setDocumentLocator(final Locator locator) {
  }

  public void startDocument() {
  }

  public void startPrefixMapping(final String prefix, final String uri) {
  }

  public void endPrefixMapping(final String prefix) {
  }

  public void endDTD() {
  }

  public void startEntity(final String name) {
  }

  public void endEntity(final String name) {
  }

  public void startCDATA() {
  }

  public void endCDATA() {
  }
}
