package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to represent a named native query
 * 
 */
public class PDQXmlNamedNativeQuery implements XmlExporter
{
    protected String name_;
    protected String sql_;
    /**
     * Starts as an empty list, so the hints element is left out until a hint is added.
     */
    protected ArrayList<PDQXmlHint> hints_;

    public PDQXmlNamedNativeQuery()
    {
        hints_ = new ArrayList<PDQXmlHint>();
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);

        buf.startElement("namedNativeQuery");

        buf.addElement("name", name_);
        buf.addElement("sql", sql_);

        // A null list set through setHints is treated like an empty one: no hints element is
        // written.
        if ((hints_ != null) && (hints_.size() > 0))
        {
            buf.startElement("hints");

            Iterator<PDQXmlHint> iter = hints_.iterator();
            while (iter.hasNext())
            {
                PDQXmlHint hint = iter.next();
                // Each hint becomes its own element with name and value children.
                buf.startElement("hint");
                buf.addElement("name", hint.getName());
                buf.addElement("value", hint.getValue());
                buf.endElement();
            }

            buf.endElement();
        }

        buf.endElement();

        return buf.toString();
    }

    /** ************* Accessor methods ************* */

    /**
     * Get stmt name
     * 
     * @return
     */
    public String getName()
    {
        return name_;
    }

    /**
     * Set stmt name
     * 
     * @param name
     */
    public void setName(String name)
    {
        name_ = name;
    }

    /**
     * Gets the hints.
     * 
     * @return the hints
     */
    public ArrayList<PDQXmlHint> getHints()
    {
        // Returns the live list; hints added to it appear in the next export.
        return hints_;
    }

    /**
     * Sets the hints.
     * 
     * @param hints the hints to set
     */
    public void setHints(ArrayList<PDQXmlHint> hints)
    {
        hints_ = hints;
    }

    /**
     * Gets the query.
     * 
     * @return the query
     */
    public String getSql()
    {
        return sql_;
    }

    /**
     * Sets the query.
     * 
     * @param sql the query to set
     */
    public void setSql(String sql)
    {
        sql_ = sql;
    }

}
