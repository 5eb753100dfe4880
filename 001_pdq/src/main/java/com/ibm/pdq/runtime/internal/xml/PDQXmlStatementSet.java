package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of SQL statements, written as XML.
 * <p>
 * Contains a {@link PDQXmlPackage}.
 */
public class PDQXmlStatementSet {
    private String name_;
    private String creationTime_;
    private PDQXmlPackage package_;
    private PDQXmlStatementSetMetaData statementSetMetaData_;
    /**
     * Starts empty rather than null. getStatements hands back this same list rather than a copy,
     * and setStatements replaces it outright.
     */
    private ArrayList<PDQXmlStatement> statements_ = new ArrayList<>();

    /**
     * Get the set of SQL statements package information or null.
     * 
     * @return the set of SQL statements package information or null.
     */
    public PDQXmlPackage getPackage() {
        return package_;
    }

    /**
     * Set the set of SQL statements package information for this set of SQL statements.
     * 
     * @param pdqPackage Package information for this set of SQL statements.
     */
    public void setPackage(PDQXmlPackage pdqPackage) {
        this.package_ = pdqPackage;
        
        // Set the parent pointer of the PDQXmlPackage
        if (package_ != null) {
        	// Gives the package a pointer back to this set. This does not attach the package to
        	// the statements' descriptors.
        	package_.setParentStatementSet(this);
        }
    }

    /**
     * Gets this object as an XML string.
     * 
     * @param indentSpace The indent.
     * 
     * @return This object as an XML string.
     */
    public String getXmlStart(int indentSpace) {
        // Leaves both statementSet and statements open; getXmlEnd with the same indent closes
        // them. Name and creation time are attribute-escaped and omitted when null. Metadata and
        // the package are nested two spaces deeper, ahead of the statements element.
        String space = XmlTags.space(indentSpace);
        String space2 = XmlTags.space(indentSpace + 2);
        return space + "<" + "statementSet" //
                + ((name_ != null) ? " name=\"" + XmlTags.escapeAttrib(name_) + "\"" : "")
                + ((creationTime_ != null) ? " creationTime=\"" + XmlTags.escapeAttrib(creationTime_) + "\"" : "")
                + ">"
                + ((statementSetMetaData_ != null) ? statementSetMetaData_.getXml(indentSpace + 2) : "")
                + ((package_ != null) ? package_.getXml(indentSpace + 2) : "")
                + XmlTags.CRLF
                + space2
                + "<" + "statements" + ">";
    }

    /**
     * Gets this object as an XML string.
     * 
     * @param indentSpace The indent.
     * 
     * @return This object as an XML string.
     */
    public String getXmlEnd(int indentSpace) {
        String space = XmlTags.space(indentSpace);
        String space2 = XmlTags.space(indentSpace + 2);
        // Closes in reverse order: statements at indent + 2, then statementSet at indent.
        return space2 + "</" + "statements" + ">" + XmlTags.CRLF + space + "</" + "statementSet" + ">";
    }

    /**
     * The name.
     * 
     * @return the name.
     */
    public String getName() {
        return name_;
    }

    /**
     * Set the name for this statement set.
     * 
     * @param name The name for this statement set.
     */
    public void setName(String name) {
        this.name_ = name;
    }

    /**
     * The creation time.
     * 
     * @return The creation time.
     */
    public String getCreationTime() {
        return creationTime_;
    }

    /**
     * Set the creation time for this statement set.
     * 
     * @param creationTime The created time for this statement set.
     */
    public void setCreationTime(String creationTime) {
        this.creationTime_ = creationTime;
    }

    /**
     * The statements.
     * 
     * @return The list of statements.
     */
    public ArrayList<PDQXmlStatement> getStatements() {
        return statements_;
    }

    /**
     * Set the list of statements for this statement set.
     * 
     * @param statements The list of statements for this set of statements.
     */
    public void setStatements(ArrayList<PDQXmlStatement> statements) {
        this.statements_ = statements;
    }

    /**
     * Get a list of the statement descriptors.
     * 
     * @return The list of statement descriptors.
     */
    public List<StatementDescriptorImpl> getStatementDescriptorsForBinder() {
        List<StatementDescriptorImpl> listOfStatementDescriptors = new ArrayList<StatementDescriptorImpl>();

        // Get the PDQXmlStatementDescriptor instances
        for (PDQXmlStatement pdqXmlStatement : statements_) {
            listOfStatementDescriptors.add(pdqXmlStatement.getPDQXmlStatementDescriptor().createStatementDescriptorForBinder());
        }

        return listOfStatementDescriptors;
    }

    /**
     * The metadata for the statement set.
     * 
     * @return The metadata for a statement set, or null.
     */
	public PDQXmlStatementSetMetaData getStatementSetMetaData() {
		return statementSetMetaData_;
	}

	/**
	 * Set the metadata for a statement set.
	 * 
	 * @param statementSetMetaData The metadata set.
	 */
	public void setStatementSetMetaData(PDQXmlStatementSetMetaData statementSetMetaData) {
		this.statementSetMetaData_ = statementSetMetaData;
	}

}
