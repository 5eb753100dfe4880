/*
 * Holds the JDBC driver's name, version string and major and minor version numbers, and writes
 * them as a driver element through XmlBuf. The fields are filled either all at once from a
 * DatabaseMetaData by init, or one at a time through the setters, as PDQXmlHandler does while it
 * reads a file.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The driver element: name and version of the JDBC driver.
 */
public class PDQXmlDriver implements XmlExporter
{
    private String driverName_;
    private String driverVersion_;
    /**
     * Integer rather than int, so a number that was never set stays null and getXml leaves its
     * element out.
     */
    private Integer driverMajorVersion_;
    private Integer driverMinorVersion_;

    /**
     * Replaces all four fields from the metadata, boxing the int version numbers. A SQLException
     * from any getter propagates and leaves the fields read before it already replaced.
     */
    public void init(DatabaseMetaData md) throws SQLException
    {
        driverName_ = md.getDriverName();
        driverVersion_ = md.getDriverVersion();
        driverMajorVersion_ = md.getDriverMajorVersion();
        driverMinorVersion_ = md.getDriverMinorVersion();
    }

    public String getDriverName()
    {
        return driverName_;
    }

    public void setDriverName(String driverName)
    {
        driverName_ = driverName;
    }

    public String getDriverVersion()
    {
        return driverVersion_;
    }

    public void setDriverVersion(String driverVersion)
    {
        driverVersion_ = driverVersion;
    }

    public Integer getDriverMajorVersion()
    {
        return driverMajorVersion_;
    }

    public void setDriverMajorVersion(Integer driverMajorVersion)
    {
        driverMajorVersion_ = driverMajorVersion;
    }

    public Integer getDriverMinorVersion()
    {
        return driverMinorVersion_;
    }

    public void setDriverMinorVersion(Integer driverMinorVersion)
    {
        driverMinorVersion_ = driverMinorVersion;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("driver");
        buf.addElement("driverName", driverName_);
        buf.addElement("driverVersion", driverVersion_);
        // Calling toString on a null Integer would throw, so a missing number is passed on as null
        // and addElement omits the element; a major version of 4 becomes
        // <driverMajorVersion>4</driverMajorVersion>.
        buf.addElement("driverMajorVersion", driverMajorVersion_ == null ? null : driverMajorVersion_.toString());
        buf.addElement("driverMinorVersion", driverMinorVersion_ == null ? null : driverMinorVersion_.toString());
        buf.endElement();
        return buf.toString();
    }
}
