package com.ibm.pdq.runtime.internal.xml;

/**
 * An element of the PDQ XML file that writes itself. The text starts with a line break and the
 * indent, and ends without a line break.
 */
public interface XmlExporter
{
    String getXml(int indentSpace);
}
