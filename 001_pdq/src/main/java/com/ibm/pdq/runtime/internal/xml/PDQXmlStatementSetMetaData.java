package com.ibm.pdq.runtime.internal.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statementSetMetadata element: set-level values, each a child element with text, kept in
 * document order.
 */
public class PDQXmlStatementSetMetaData implements XmlExporter
{
    private final Map<String, String> values_ = new LinkedHashMap<String, String>();

    public Map<String, String> getValues()
    {
        return values_;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("statementSetMetadata");
        for (Map.Entry<String, String> e : values_.entrySet())
        {
            buf.addElement(e.getKey(), e.getValue());
        }
        buf.endElement();
        return buf.toString();
    }
}
