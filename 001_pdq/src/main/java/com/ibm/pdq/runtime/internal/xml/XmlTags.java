package com.ibm.pdq.runtime.internal.xml;

/**
 * Text constants of the XML files and of multi-line messages.
 */
public class XmlTags {

	public static final String CRLF = System.lineSeparator();
}
