// Stand-in for the HTML filter framework's rule-driven filter base (com.ibm.trl.acf.api.html), which
// can't be had.
package com.ibm.trl.acf.api.html;

import com.ibm.trl.acf.api.ActiveContentException;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Routes start and end tags, the end of the document and comments to the subclass's hooks, handing
 * it the rules with each start tag; forwards the document start, the locator and the DTD to next.
 * mode: 0 detect (isProcess false), 1 comment, 2 remove (by the FilterRule).
 */
public abstract class Filter extends AbstractFilter {
  protected AbstractFilter next;
  protected int mode;
  protected String encoding;
  private final FilterRule filterRule;

  protected Filter(final AbstractFilter next, final FilterRule filterRule, final Boolean isProcess,
      final String encoding) throws ActiveContentException {
    this.next = next;
    this.filterRule = filterRule;
    this.encoding = encoding;
    this.mode = !isProcess.booleanValue() ? 0 : filterRule.isComment() ? 1 : 2;
  }

  public abstract void startElement2(String uri, String localName, String qName, Attributes attrs,
      List applicableRules) throws SAXException;

  public abstract void endElement2(String uri, String localName, String qName) throws SAXException;

  public abstract void endDocument2() throws SAXException;

  public abstract void comment2(char[] ch, int start, int length) throws SAXException;

  public void startElement(final String uri, final String localName, final String qName,
      final Attributes attrs) throws SAXException {
    startElement2(uri, localName != null && localName.length() > 0 ? localName : qName, qName, attrs,
        filterRule.getRules());
  }

  public void endElement(final String uri, final String localName, final String qName)
      throws SAXException {
    endElement2(uri, localName != null && localName.length() > 0 ? localName : qName, qName);
  }

  public void endDocument() throws SAXException {
    endDocument2();
  }

  public void comment(final char[] ch, final int start, final int length) throws SAXException {
    comment2(ch, start, length);
  }

  public void setDocumentLocator(final Locator locator) {
    next.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    next.startDocument();
  }

  public void startDTD(final String name, final String publicId, final String systemId)
      throws SAXException {
    next.startDTD(name, publicId, systemId);
  }

  public void endDTD() throws SAXException {
    next.endDTD();
  }
}
