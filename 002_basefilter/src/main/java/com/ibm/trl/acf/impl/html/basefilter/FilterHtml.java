package com.ibm.trl.acf.impl.html.basefilter;

import com.ibm.trl.acf.api.ActiveContentException;
import com.ibm.trl.acf.api.html.FilterRule;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.html.StreamingSerializer;
import com.ibm.trl.html.InsTokenizer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <p>
 * Example: reads an HTML file, runs it through a <tt>BaseFilter</tt> that
 * removes <tt>script</tt> elements, <tt>on*</tt> attributes and
 * <tt>javascript:</tt> URLs, and prints the result.
 * </p>
 * 
 * <pre>FilterHtml detect|comment|remove file.html</pre>
 */
public class FilterHtml {

  /** The rules: canonicalise all values, then the three kinds of active content. */
  static final List RULES = List.of(
      Map.of("c14n", "true", "all", "true"),
      Map.of("tag", "script", "action", "1"),
      Map.of("attribute", "ON", "attribute-criterion", "2", "action", "2"),
      Map.of("attribute", "HREF", "value", "JAVASCRIPT:", "value-criterion", "2", "action", "2"),
      Map.of("attribute", "SRC", "value", "JAVASCRIPT:", "value-criterion", "2", "action", "2"));

  private static final Set RAW_TEXT = Set.of("script", "style");

  /**
   * Filters the HTML read from in; mode is detect, comment or remove. In
   * detect mode the first match throws a SAXException caused by an
   * <tt>ACDetectedExceptionImpl</tt>.
   */
  static String filter(final Reader in, final String mode)
      throws IOException, SAXException, ActiveContentException {
    final StringWriter out = new StringWriter();
    final BaseFilter filter = new BaseFilter(new StreamingSerializer(out),
        new FilterRule(RULES, "comment".equals(mode)), Boolean.valueOf(!"detect".equals(mode)), "UTF-8");

    final Parser parser = new Parser();
    parser.setFeature(Parser.defaultAttributesFeature, false);
    parser.setProperty(Parser.lexicalHandlerProperty, filter);
    // The chain takes character data as HTML source text; the parser hands it on decoded, except
    // in script and style.
    final XMLFilterImpl reader = new XMLFilterImpl(parser) {
      private final StringBuffer sb = new StringBuffer();
      private int rawText;

      public void startElement(final String uri, final String localName, final String qName,
          final Attributes attrs) throws SAXException {
        rawText += RAW_TEXT.contains(localName.toLowerCase()) ? 1 : 0;
        super.startElement(uri, localName, qName, attrs);
      }

      public void endElement(final String uri, final String localName, final String qName)
          throws SAXException {
        rawText -= RAW_TEXT.contains(localName.toLowerCase()) ? 1 : 0;
        super.endElement(uri, localName, qName);
      }

      public void characters(final char[] ch, final int start, final int length) throws SAXException {
        final String text = new String(ch, start, length);
        final String source = rawText > 0 ? text : InsTokenizer.escape(text, sb);
        super.characters(source.toCharArray(), 0, source.length());
      }
    };
    reader.setContentHandler(filter);
    reader.parse(new InputSource(in));
    return out.toString();
  }

  public static void main(final String[] args) throws Exception {
    if (args.length != 2 || !List.of("detect", "comment", "remove").contains(args[0])) {
      System.err.println("usage: FilterHtml detect|comment|remove file.html");
      System.exit(2);
    }
    try (Reader in = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
      System.out.println(filter(in, args[0]));
    } catch (SAXException e) {
      if (!(e.getException() instanceof ACDetectedExceptionImpl))
        throw e;
      System.out.println("Active content detected: " + e.getException().getMessage());
      System.exit(1);
    }
  }
}
