// Stand-in for the HTML filter framework's chain element (com.ibm.trl.acf.api.html), which can't be had.
package com.ibm.trl.acf.api.html;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/** A stage of a filter chain: it takes SAX content and lexical events. */
public abstract class AbstractFilter implements ContentHandler, LexicalHandler {
}
