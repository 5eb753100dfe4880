/*
 * Describes one result-set column. The handler fills it from a column element's attributes, and
 * getXml writes it back as a single column element with the same attributes. The type stays as the
 * database type code, with no conversion, so reading and writing give back the same db2type.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * One column of a result set: name, database type code, precision, scale and ccsid.
 */
public class PDQXmlRSColumn implements XmlExporter
{
    private String columnName_;
    /** The database type code (XmlTags.getDB2TypeNumberFromJdbcType), written as db2type. */
    private int jdbcType_;
    private int precision_;
    private int scale_;
    private int ccsid_;

    public String getColumnName()
    {
        return columnName_;
    }

    public void setColumnName(String columnName)
    {
        columnName_ = columnName;
    }

    public int getJdbcType()
    {
        return jdbcType_;
    }

    public void setJdbcType(int jdbcType)
    {
        jdbcType_ = jdbcType;
    }

    public int getPrecision()
    {
        return precision_;
    }

    public void setPrecision(int precision)
    {
        precision_ = precision;
    }

    public int getScale()
    {
        return scale_;
    }

    public void setScale(int scale)
    {
        scale_ = scale;
    }

    public int getCcsid()
    {
        return ccsid_;
    }

    public void setCcsid(int ccsid)
    {
        ccsid_ = ccsid;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("column");
        // A null name leaves its attribute out, but the int fields are always written, so a column
        // read with no attributes comes back with db2type, precision, scale and ccsid all 0.
        buf.addAttrib("columnName", columnName_);
        buf.addAttrib("db2type", jdbcType_);
        buf.addAttrib("precision", precision_);
        buf.addAttrib("scale", scale_);
        buf.addAttrib("ccsid", ccsid_);
        // No child was added, so the element ends as a self-closing tag, such as <column
        // columnName="ID" db2type="0" precision="10" scale="0" ccsid="0"/>.
        buf.endElement();
        return buf.toString();
    }
}
