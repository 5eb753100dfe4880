/*
 * Keeps the product name, version and major and minor version numbers of a database. init fills
 * them from JDBC metadata, or the setters set them one by one. getXml writes them as one database
 * element with four child elements.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The database element: product name and version of the database.
 */
public class PDQXmlDatabase implements XmlExporter
{
    private String dbProductName_;
    private String dbProductVersion_;
    private Integer dbProductMajorVersion_;
    private Integer dbProductMinorVersion_;

    /**
     * An SQLException from a metadata call propagates, leaving the fields read before it already
     * set.
     */
    public void init(DatabaseMetaData md) throws SQLException
    {
        dbProductName_ = md.getDatabaseProductName();
        dbProductVersion_ = md.getDatabaseProductVersion();
        dbProductMajorVersion_ = md.getDatabaseMajorVersion();
        dbProductMinorVersion_ = md.getDatabaseMinorVersion();
    }

    public String getDbProductName()
    {
        return dbProductName_;
    }

    public void setDbProductName(String dbProductName)
    {
        dbProductName_ = dbProductName;
    }

    public String getDbProductVersion()
    {
        return dbProductVersion_;
    }

    public void setDbProductVersion(String dbProductVersion)
    {
        dbProductVersion_ = dbProductVersion;
    }

    public Integer getDbProductMajorVersion()
    {
        return dbProductMajorVersion_;
    }

    public void setDbProductMajorVersion(Integer dbProductMajorVersion)
    {
        dbProductMajorVersion_ = dbProductMajorVersion;
    }

    public Integer getDbProductMinorVersion()
    {
        return dbProductMinorVersion_;
    }

    public void setDbProductMinorVersion(Integer dbProductMinorVersion)
    {
        dbProductMinorVersion_ = dbProductMinorVersion;
    }

    @Override
    public String getXml(int indentSpace)
    {
        // getXml reads the fields as they are at call time; a field never set by init or a setter
        // is passed on as null.
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("database");
        buf.addElement("dbProductName", dbProductName_);
        buf.addElement("dbProductVersion", dbProductVersion_);
        // Version numbers are written as their decimal text; a null number stays null rather than
        // becoming the text null.
        buf.addElement("dbProductMajorVersion", dbProductMajorVersion_ == null ? null : dbProductMajorVersion_.toString());
        buf.addElement("dbProductMinorVersion", dbProductMinorVersion_ == null ? null : dbProductMinorVersion_.toString());
        buf.endElement();
        return buf.toString();
    }
}
