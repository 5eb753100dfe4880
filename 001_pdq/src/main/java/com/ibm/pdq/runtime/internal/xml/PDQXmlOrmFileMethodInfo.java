package com.ibm.pdq.runtime.internal.xml;

/**
 * Class to represent ORM file information for a method implementation
 * 
 */
public class PDQXmlOrmFileMethodInfo implements XmlExporter
{
    /**
     * Null until setNamedNativeQuery is called.
     */
    protected PDQXmlNamedNativeQuery namedNativeQuery_;

    /**
     * Gets the Xml as string
     * 
     * @param indentSpace Number of spaces to indent
     * @return XmlAsString
     */
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);

        buf.startElement("ormFileMethodInfo");
        // The named native query is the only child of the ormFileMethodInfo element.
        buf.addBranch(namedNativeQuery_);
        buf.endElement();
        return buf.toString();
    }

    /** ************* accessor methods ************ */

    /**
     * Gets the namedNativeQuery.
     * 
     * @return the namedNativeQuery
     */
    public PDQXmlNamedNativeQuery getNamedNativeQuery()
    {
        return namedNativeQuery_;
    }

    /**
     * Sets the namedNativeQuery.
     * 
     * @param namedNativeQuery the namedNativeQuery to set
     */
    public void setNamedNativeQuery(PDQXmlNamedNativeQuery namedNativeQuery)
    {
        namedNativeQuery_ = namedNativeQuery;
    }
}
