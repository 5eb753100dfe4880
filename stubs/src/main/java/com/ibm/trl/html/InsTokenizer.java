// Stand-in for the HTML filter framework's HTML tokenizer (com.ibm.trl.html), which can't be had; only
// its escape helper is called.
package com.ibm.trl.html;

public class InsTokenizer {

  /** HTML-escapes &amp; &lt; &gt; and &quot; in value, building it in reuse. */
  public static String escape(final String value, final StringBuffer reuse) {
    reuse.setLength(0);
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      switch (c) {
      case '&': reuse.append("&amp;"); break;
      case '<': reuse.append("&lt;"); break;
      case '>': reuse.append("&gt;"); break;
      case '"': reuse.append("&quot;"); break;
      default: reuse.append(c);
      }
    }
    return reuse.toString();
  }
}
