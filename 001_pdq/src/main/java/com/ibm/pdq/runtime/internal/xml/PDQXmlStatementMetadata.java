package com.ibm.pdq.runtime.internal.xml;

/**
 * Statement metadata for a SQL statement, written as XML.
 */
public class PDQXmlStatementMetadata implements XmlExporter {

    /**
     * Either part may be null; getXml passes both to addBranch regardless.
     */
    private PDQXmlJavaMethod javaMethod_;
    private PDQXmlOrmFileMethodInfo ormFileMethodInfo_;

    /* @see com.ibm.pdq.runtime.internal.xml.XmlExporter#getXml(int) */
    @Override
    public String getXml(int indentSpace) {
    	XmlBuf buf = new XmlBuf(indentSpace);
    	// Child order is fixed: the java method info, then the ormFile method info.
    	buf.startElement("statementMetadata");
    	buf.addBranch(javaMethod_);
    	buf.addBranch(ormFileMethodInfo_);
    	buf.endElement();
		return buf.toString();
    }

    /**
     * The java method information or null.
     * 
     * @return the java method information or null.
     */
    public PDQXmlJavaMethod getJavaMethod() {
		return javaMethod_;
	}

    /**
     * Set the java method info for this statement.
     * 
     * @param javaMethod Java method info.
     */
	public void setJavaMethod(PDQXmlJavaMethod javaMethod) {
		this.javaMethod_ = javaMethod;
	}

	/**
     * The ormFile method information or null.
     * 
     * @return the ormFile method information or null.
     */
	public PDQXmlOrmFileMethodInfo getOrmFileMethodInfo() {
		return ormFileMethodInfo_;
	}

	/**
	 * Set the ormFile method info for this statement.
	 * 
	 * @param ormFileMethodInfo OrmFile method info.
	 */
	public void setOrmFileMethodInfo(
			PDQXmlOrmFileMethodInfo ormFileMethodInfo) {
		this.ormFileMethodInfo_ = ormFileMethodInfo;
	}
}
