/*
 * Holds the values of a connection element: URL, user name and schema. init fills the URL and user
 * name from JDBC DatabaseMetaData, while the schema is set only through its setter. getXml writes
 * the three values as child elements of a connection element through XmlBuf.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Class to represent Connection element
 * 
 */
public class PDQXmlConnection implements XmlExporter
{
    private String connectionURL_;
    private String connectionUserName_;
    /**
     * init does not fill this, so it stays null unless setConnectionSchema is called.
     */
    private String connectionSchema_;

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        // Child elements are written in the order url, connectionUserName, connectionSchema.
        buf.startElement("connection");
        buf.addElement("url", connectionURL_);
        buf.addElement("connectionUserName", connectionUserName_);
        buf.addElement("connectionSchema", connectionSchema_);
        buf.endElement();
        return buf.toString();
    }

    /**
     * Initialize
     * 
     * @param md
     * @throws SQLException
     */
    public void init(DatabaseMetaData md) throws SQLException
    {
        // The user name is read first; if getURL then throws, the user name has already been
        // replaced while the URL keeps its old value.
        connectionUserName_ = md.getUserName();
        connectionURL_ = md.getURL();
    }

    /**
     * Get connection URL
     * 
     * @return
     */
    public String getConnectionURL()
    {
        return connectionURL_;
    }

    /**
     * Set connection URL
     * 
     * @param connectionURL
     */
    public void setConnectionURL(String connectionURL)
    {
        connectionURL_ = connectionURL;
    }

    /**
     * Get connection username
     * 
     * @return
     */
    public String getConnectionUserName()
    {
        return connectionUserName_;
    }

    /**
     * Set connection username
     * 
     * @param connectionUserName
     */
    public void setConnectionUserName(String connectionUserName)
    {
        this.connectionUserName_ = connectionUserName;
    }

    public String getConnectionSchema()
    {
        return connectionSchema_;
    }

    public void setConnectionSchema(String connectionSchema)
    {
        this.connectionSchema_ = connectionSchema;
    }

}
