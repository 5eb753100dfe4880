// Stand-in for the HTML filter framework's attribute list (com.ibm.trl.acf.impl.util), which can't be
// had: a copy of an element's attributes that also gives each value in canonical form for matching.
package com.ibm.trl.acf.impl.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class ACFAttributes extends AttributesImpl {
  private static final Pattern REFERENCE = Pattern.compile(
      "&#[xX]([0-9a-fA-F]+);?|&#([0-9]+);?|&(amp|lt|gt|quot|apos|nbsp|colon|Tab|NewLine);");
  private static final Map<String, String> NAMED = Map.of("amp", "&", "lt", "<", "gt", ">",
      "quot", "\"", "apos", "'", "nbsp", "\u00a0", "colon", ":", "Tab", "\t", "NewLine", "\n");
  private static final Pattern DATA = Pattern.compile("(?is)(data:[^,]*?);base64,(.*)");

  private final Charset charset;
  private final boolean c14n, dataSchema, url, entityReference, whitespace;

  public ACFAttributes(final Attributes src, final String encoding, final boolean c14n,
      final boolean c14nDataSchema, final boolean c14nUrl, final boolean c14nEntityReference,
      final boolean c14nWhitespace) {
    super(src);
    this.charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    this.c14n = c14n;
    this.dataSchema = c14nDataSchema;
    this.url = c14nUrl;
    this.entityReference = c14nEntityReference;
    this.whitespace = c14nWhitespace;
  }

  /**
   * The value at index as it is matched: with canonicalisation on, character and entity references
   * decoded, %XX escapes decoded in the document's encoding, white space and control characters
   * removed, and a base64 data: URL's payload decoded, each as its flag says.
   */
  public String getC14nedValue(final int index) {
    String value = getValue(index);
    if (!c14n || value == null)
      return value;
    if (entityReference)
      value = decodeReferences(value);
    if (url)
      value = decodePercent(value);
    if (whitespace)
      value = value.replaceAll("[\\s\\p{Cntrl}]", "");
    if (dataSchema) {
      final Matcher m = DATA.matcher(value);
      if (m.matches()) {
        try {
          value = m.group(1) + "," + new String(Base64.getMimeDecoder().decode(m.group(2)), charset);
        } catch (IllegalArgumentException e) {
          // not base64: matched as it is
        }
      }
    }
    return value;
  }

  private static String decodeReferences(final String value) {
    final Matcher m = REFERENCE.matcher(value);
    final StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String text = m.group();
      try {
        if (m.group(3) != null)
          text = NAMED.get(m.group(3));
        else
          text = new String(Character.toChars(m.group(1) != null ? Integer.parseInt(m.group(1), 16)
              : Integer.parseInt(m.group(2))));
      } catch (IllegalArgumentException e) {
        // not a character: left as it is
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(text));
    }
    return m.appendTail(sb).toString();
  }

  private String decodePercent(final String value) {
    final StringBuilder sb = new StringBuilder();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      if (c == '%' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0
          && Character.digit(value.charAt(i + 2), 16) >= 0) {
        bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        sb.append(new String(bytes.toByteArray(), charset)).append(c);
        bytes.reset();
      }
    }
    return sb.append(new String(bytes.toByteArray(), charset)).toString();
  }
}
