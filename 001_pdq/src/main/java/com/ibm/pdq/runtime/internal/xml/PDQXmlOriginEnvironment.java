/*
 * Groups the optional driver, database and connection parts of an origin. The handler attaches
 * each part as its start tag appears, and getXml nests whichever parts are set inside an
 * originEnvironment element.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The originEnvironment element: driver, database and connection of the origin.
 */
public class PDQXmlOriginEnvironment implements XmlExporter
{
    private PDQXmlDriver driver_;
    private PDQXmlDatabase database_;
    private PDQXmlConnection connection_;

    public PDQXmlDriver getPDQXmlDriver()
    {
        return driver_;
    }

    public void setPDQXmlDriver(PDQXmlDriver driver)
    {
        driver_ = driver;
    }

    public PDQXmlDatabase getPDQXmlDatabase()
    {
        return database_;
    }

    public void setPDQXmlDatabase(PDQXmlDatabase database)
    {
        database_ = database;
    }

    public PDQXmlConnection getPDQXmlConnection()
    {
        return connection_;
    }

    public void setPDQXmlConnection(PDQXmlConnection connection)
    {
        connection_ = connection;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("originEnvironment");
        // Parts are written in the fixed order driver, database, connection, whatever order they
        // were set in, and a null part is skipped.
        buf.addBranch(driver_);
        buf.addBranch(database_);
        buf.addBranch(connection_);
        // With no part set the element has no children, so XmlBuf closes it as
        // <originEnvironment/>.
        buf.endElement();
        return buf.toString();
    }
}
