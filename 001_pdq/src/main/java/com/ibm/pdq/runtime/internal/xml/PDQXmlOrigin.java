/*
 * Holds an origin type string and the environment it ran in. getXml writes originType as a child
 * element and nests the environment through its own getXml, leaving out either one when it is
 * null.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The origin element: what wrote the file ("ClientOptimizer" for a capture file) and the
 * environment it ran in.
 */
public class PDQXmlOrigin implements XmlExporter
{
    private String originType_;
    private PDQXmlOriginEnvironment originEnvironment_;

    public String getOriginType()
    {
        return originType_;
    }

    public void setOriginType(String originType)
    {
        originType_ = originType;
    }

    public PDQXmlOriginEnvironment getPDQXmlOriginEnvironment()
    {
        return originEnvironment_;
    }

    public void setPDQXmlOriginEnvironment(PDQXmlOriginEnvironment originEnvironment)
    {
        originEnvironment_ = originEnvironment;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("origin");
        buf.addElement("originType", originType_);
        // addBranch passes the indent of origin's children, so with indentSpace 4 the origin tag
        // sits at 4 spaces and the environment's tag at 6.
        buf.addBranch(originEnvironment_);
        buf.endElement();
        return buf.toString();
    }
}
