/*
 * Models the root programSet element of an XML document: a version string, an optional origin
 * describing the driver, database and connection, and a list of statement sets. initOrigin builds
 * the origin from JDBC DatabaseMetaData. Each delegating getter walks origin, then its
 * environment, then the driver, database or connection part, and returns null at the first missing
 * link instead of throwing. getXml writes the start tag with the origin, then each statement set
 * with its statements, then the end tag, putting CRLF between sets and before the closing tag.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the top level element (root element) in a PDQ XML file.
 */
public class PDQXml implements XmlExporter
{
    /**
     * Stays null until initOrigin or setOrigin runs; while it is null, every delegating getter
     * returns null and getXmlStart writes no origin markup.
     */
    private PDQXmlOrigin origin_;
    /**
     * Starts as an empty list, so getXml on a fresh object writes only the programSet start and
     * end tags.
     */
    private List<PDQXmlStatementSet> statementSets_ = new ArrayList<PDQXmlStatementSet>();
    /**
     * Defaults to "1"; a null value drops the version attribute from the start tag.
     */
    private String version_ = "1";

    /**
     * Get statement sets
     * 
     * @return the statement sets
     */
    public List<PDQXmlStatementSet> getStatementSets()
    {
        // Returns the field itself, so sets that callers add to this list are written by getXml.
        return statementSets_;
    }

    /**
     * Set statement sets
     * 
     * @param statementSets
     */
    public void setStatementSets(List<PDQXmlStatementSet> statementSets)
    {
        statementSets_ = statementSets;
    }

    /**
     * Get version string
     * 
     * @return
     */
    public String getVersion()
    {
        return version_;
    }

    /**
     * Set version
     * 
     * @param version
     */
    public void setVersion(String version)
    {
        version_ = version;
    }

    /**
     * Initializes the origin's data using the passed metadata.
     * 
     * @param md           DatabaseMetaData to use for initializing the origin environment
     * @param originType   Value for the Origin type field
     * 
     * @exception SQLException
     */
    public void initOrigin(DatabaseMetaData md, String originType) throws SQLException
    {
        // Each part reads its own values from the same metadata; an SQLException thrown by any
        // init call propagates before setOrigin, so the current origin stays in place.
        PDQXmlDriver driver = new PDQXmlDriver();
        driver.init(md);

        PDQXmlDatabase database = new PDQXmlDatabase();
        database.init(md);

        PDQXmlConnection connection = new PDQXmlConnection();
        connection.init(md);

        PDQXmlOriginEnvironment xmlOriginEnvironment = new PDQXmlOriginEnvironment();
        xmlOriginEnvironment.setPDQXmlConnection(connection);
        xmlOriginEnvironment.setPDQXmlDatabase(database);
        xmlOriginEnvironment.setPDQXmlDriver(driver);

        PDQXmlOrigin origin = new PDQXmlOrigin();
        origin.setOriginType(originType);
        origin.setPDQXmlOriginEnvironment(xmlOriginEnvironment);

        // Replaces any origin set earlier.
        setOrigin(origin);
    }

    public PDQXmlOrigin getOrigin()
    {
        return origin_;
    }

    public void setOrigin(PDQXmlOrigin origin)
    {
        origin_ = origin;
    }

    public Integer getDbProductMajorVersion()
    {
        // The checks go origin, environment, then database, so any null step yields null rather
        // than a NullPointerException.
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDatabase db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDatabase();
            if (db != null)
            {
                return db.getDbProductMajorVersion();
            }
        }
        return null;
    }

    public Integer getDbProductMinorVersion()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDatabase db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDatabase();
            if (db != null)
            {
                return db.getDbProductMinorVersion();
            }
        }
        return null;
    }

    public String getDbProductName()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDatabase db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDatabase();
            if (db != null)
            {
                return db.getDbProductName();
            }
        }
        return null;
    }

    public String getDbProductVersion()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDatabase db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDatabase();
            if (db != null)
            {
                return db.getDbProductVersion();
            }
        }
        return null;
    }

    public String getDriverName()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            // The variable name db is reused here, but it holds the driver part.
            PDQXmlDriver db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDriver();
            if (db != null)
            {
                return db.getDriverName();
            }
        }
        return null;
    }

    public String getDriverVersion()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDriver db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDriver();
            if (db != null)
            {
                return db.getDriverVersion();
            }
        }
        return null;
    }

    public Integer getDriverMajorVersion()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDriver db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDriver();
            if (db != null)
            {
                return db.getDriverMajorVersion();
            }
        }
        return null;
    }

    public Integer getDriverMinorVersion()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlDriver db = origin_.getPDQXmlOriginEnvironment().getPDQXmlDriver();
            if (db != null)
            {
                return db.getDriverMinorVersion();
            }
        }
        return null;
    }

    public String getConnectionURL()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            // Same null-safe walk, ending at the connection part of the environment.
            PDQXmlConnection db = origin_.getPDQXmlOriginEnvironment().getPDQXmlConnection();
            if (db != null)
            {
                return db.getConnectionURL();
            }
        }
        return null;
    }

    public String getConnectionUserName()
    {
        if ((origin_ != null) && (origin_.getPDQXmlOriginEnvironment() != null))
        {
            PDQXmlConnection db = origin_.getPDQXmlOriginEnvironment().getPDQXmlConnection();
            if (db != null)
            {
                return db.getConnectionUserName();
            }
        }
        return null;
    }

    public String getXmlStart(int indentSpace)
    {
        // Example: indentSpace 0 with version "1" yields <programSet version="1">, followed
        // directly by the origin XML rendered at indent 2, with no separator added here.
        String space = XmlTags.space(indentSpace);
        return space
                + "<"
                + "programSet"
                + (version_ != null ? " version=\"" + version_ + "\"" : "")
                + ">"
                + ((origin_ != null) ? origin_.getXml(indentSpace + 2)
                        : "");
    }

    public String getXmlEnd(int indentSpace)
    {
        String space = XmlTags.space(indentSpace);
        // Written without a leading CRLF; getXml adds it before calling this.
        return space + "</" + "programSet" + ">";
    }

    @Override
    public String getXml(int indentSpace)
    {
        StringBuilder sb = new StringBuilder();
        // Indents are fixed here whatever indentSpace is passed: the root at 0, each statement set
        // at 2 and each statement at 6.
        sb.append(getXmlStart(0));
        for (PDQXmlStatementSet statementSet : statementSets_)
        {
            sb.append(XmlTags.CRLF);
            sb.append(statementSet.getXmlStart(2));

            List<PDQXmlStatement> statements = statementSet.getStatements();
            for (PDQXmlStatement stmt : statements)
            {
                // Statements are appended one after another, with no separator added at this
                // level.
                sb.append(stmt.getXml(6));
            }

            // Each set's end tag goes on its own line after its statements.
            sb.append(XmlTags.CRLF);
            sb.append(statementSet.getXmlEnd(2));

        }
        // The closing root tag is also placed on its own line, even when there are no statement
        // sets.
        sb.append(XmlTags.CRLF);
        sb.append(getXmlEnd(0));
        return sb.toString();
    }

}
