package com.ibm.pdq.runtime.internal.xml;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The parameters of a statement: for each, its database type code (as db2type), precision, scale
 * and JDBC parameter mode.
 */
public class PDQXmlParameterMetaData implements XmlExporter
{
    /** One {db2type, precision, scale, parameterMode} per parameter. */
    private final ArrayList<int[]> parameters_ = new ArrayList<int[]>();

    public void add(int db2Type, int precision, int scale, int parameterMode)
    {
        parameters_.add(new int[] { db2Type, precision, scale, parameterMode });
    }

    /**
     * Reads the parameters of the statement; a null statement leaves the list unchanged.
     */
    public void init(PreparedStatement pstmt) throws SQLException
    {
        if (pstmt == null)
            return;
        ParameterMetaData pmd = pstmt.getParameterMetaData();
        for (int i = 1; pmd != null && i <= pmd.getParameterCount(); i++)
        {
            add(XmlTags.getDB2TypeNumberFromJdbcType(pmd.getParameterType(i), pmd.getParameterTypeName(i)), pmd.getPrecision(i),
                pmd.getScale(i), pmd.getParameterMode(i));
        }
    }

    /**
     * Null when there are no parameters, else data[field][parameter] with the fields JDBC types
     * (as the descriptors of generated code hold them), precisions, scales and modes.
     */
    public int[][] toIntArray()
    {
        int count = parameters_.size();
        if (count == 0)
            return null;
        int[][] data = new int[4][count];
        for (int i = 0; i < count; i++)
            for (int f = 0; f < 4; f++)
                data[f][i] = f == 0 ? XmlTags.getJdbcTypeFromDB2TypeNumber(parameters_.get(i)[0]) : parameters_.get(i)[f];
        return data;
    }

    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("parameterMetadata");
        for (int[] p : parameters_)
        {
            buf.startElement("parameter");
            buf.addAttrib("db2type", p[0]);
            buf.addAttrib("precision", p[1]);
            buf.addAttrib("scale", p[2]);
            buf.addAttrib("parameterMode", p[3]);
            buf.endElement();
        }
        buf.endElement();
        return buf.toString();
    }
}
