package com.ibm.pdq.runtime.internal.xml;

/**
 * A statement in a statement set.
 * <p>
 * Contains a {@link PDQXmlStatementDescriptor}.
 */
public class PDQXmlStatement implements XmlExporter {
    private String id_; // identifier (optional)
    private PDQXmlStatementDescriptor pDQXmlStatementDescriptor_;
    private PDQXmlStatementMetadata pDQXmlStatementMetadata_;
    /**
     * Shared by every instance and never reset. It only advances when a statement without an id is
     * written out.
     */
    private static int autoIncId = 0;

    /**
     * The identifier for the statement.
     * 
     * @return the statement identifier, or null if there is none.
     */
    public String getId() {
        return id_;
    }

    /**
     * Set the identifier for the statement.
     * 
     * @param id Statement identifier.
     */
    public void setId(String id) {
        this.id_ = id;
    }

    /**
     * The statement descriptor.
     * 
     * @return The statement descriptor, or null if there is none.
     */
    public PDQXmlStatementDescriptor getPDQXmlStatementDescriptor() {
        return pDQXmlStatementDescriptor_;
    }

    /**
     * Set the statement descriptor.
     * 
     * @param pDQXmlStatementDescriptor_ The statement descriptor.
     */
    public void setPDQXmlStatementDescriptor(PDQXmlStatementDescriptor pDQXmlStatementDescriptor_) {
        this.pDQXmlStatementDescriptor_ = pDQXmlStatementDescriptor_;
    }

    /**
     * The statement metadata.
     * 
     * @return The statement metadata, or null if there is none.
     */
    public PDQXmlStatementMetadata getPDQXmlStatementMetadata() {
        return pDQXmlStatementMetadata_;
    }

    /**
     * Set the statement metadata.
     * 
     * @param xmlStatementMetadata The statement metatdata.
     */
    public void setPDQXmlStatementMetadata(PDQXmlStatementMetadata xmlStatementMetadata) {
        this.pDQXmlStatementMetadata_ = xmlStatementMetadata;
    }

    /* @see com.ibm.pdq.runtime.internal.xml.XmlExporter#getXml(int) */
    @Override
    public String getXml(int indentSpace) {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("statement"); // <statement
        // The generated id is not stored back in id_, so writing the same unnamed statement twice
        // gives two different ids, such as "1" and then "2".
        if (id_ == null) {
            buf.addAttrib("id", ++autoIncId); // id="1"
        }
        else {
            buf.addAttrib("id", id_); // id="abc"
        }
        // Only the section number is copied up as an attribute, and it is skipped entirely when
        // there is no descriptor.
        if (pDQXmlStatementDescriptor_ != null) {
            buf.addAttrib("sectionNumber", pDQXmlStatementDescriptor_.getSectionNumber()); // sectionNumber="1"
        }
        buf.addBranch(pDQXmlStatementDescriptor_); // <statementDescriptor...
        buf.addBranch(pDQXmlStatementMetadata_); // <statementMetadata...
        buf.endElement();
        return buf.toString(); // </statement>
    }
}
