/*
 * Exercises BaseFilter, which removes active content from HTML. Three tests run one sample through
 * FilterHtml.filter, one per mode: comment, remove and detect. The last test feeds SAX events
 * straight into a BaseFilter to check how unclosed elements are closed.
 */
package com.ibm.trl.acf.impl.html.basefilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.StreamingSerializer;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class BaseFilterTest {
  /**
   * The first href starts with a space, and the second hides a tab character reference inside
   * "javascript". The expected outputs show that both are still caught and emptied.
   */
  private static final String HTML = "<p>a &lt; b</p><script>alert(1)</script>"
      + "<a href=\" javascript:x()\" onclick=\"y()\" title=\"t\">t</a><a href=\"java&#x09;script:z\">u</a>";

  @Test
  void commentModeLeavesCommentsWhereContentWasRemoved() throws Exception {
    // The output is wrapped in html and body, and the escaped &lt; survives. Removed attributes
    // stay in place with empty values. A comment that names them, onclick before href, becomes the
    // element's first child.
    assertEquals("<html><body><p>a &lt; b</p><!--ACF filter removed element: \"script\"-->"
        + "<a href=\"\" onclick=\"\" title=\"t\"><!--ACF filter removed attribute: \"onclick=y()\""
        + " \"href=javascript:x()\"-->t</a>"
        + "<a href=\"\"><!--ACF filter removed attribute: \"href=javascript:z\"-->u</a></body></html>",
        FilterHtml.filter(new StringReader(HTML), "comment"));
  }

  @Test
  void removeModeDropsActiveContentSilently() throws Exception {
    assertEquals("<html><body><p>a &lt; b</p><a href=\"\" onclick=\"\" title=\"t\">t</a>"
        + "<a href=\"\">u</a></body></html>", FilterHtml.filter(new StringReader(HTML), "remove"));
  }

  @Test
  void detectModeThrowsAtTheFirstMatch() {
    // The script element is the first active item in document order, so detect mode stops there.
    // It throws a SAXException wrapping an ACDetectedExceptionImpl whose message is the tag.
    final SAXException e = assertThrows(SAXException.class,
        () -> FilterHtml.filter(new StringReader(HTML), "detect"));
    assertInstanceOf(ACDetectedExceptionImpl.class, e.getException());
    assertEquals("<script>", e.getException().getMessage());
  }

  @Test
  void unclosedListItemsCellsAndOpenTagsAreClosed() throws Exception {
    final StringWriter out = new StringWriter();
    final BaseFilter f = new BaseFilter(new StreamingSerializer(out),
        new FilterRule(FilterHtml.RULES, false), Boolean.TRUE, "UTF-8");
    final AttributesImpl none = new AttributesImpl();
    f.startDocument();
    // A token starting with "<" opens an element, one starting with ">" closes it, and anything
    // else is text. Only ul and br are closed explicitly. The expected output shows that a new li
    // or td closes the previous one, a new tr closes the open td and tr, and endDocument closes b,
    // td, tr and table.
    for (String event : "<ul <li 1 <li 2 >ul <table <tr <td a <td b <tr <td c <br >br <b x".split(" ")) {
      if (event.startsWith("<"))
        f.startElement("", event.substring(1), event.substring(1), none);
      else if (event.startsWith(">"))
        f.endElement("", event.substring(1), event.substring(1));
      else
        f.characters(event.toCharArray(), 0, event.length());
    }
    f.endDocument();
    assertEquals("<ul><li>1</li><li>2</li></ul><table><tr><td>a</td><td>b</td></tr><tr><td>c<br>"
        + "<b>x</b></td></tr></table>", out.toString());
  }
}
