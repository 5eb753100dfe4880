package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;

import java.util.ArrayList;

/**
 * Class to represent a package
 * 
 */
public class PDQXmlPackage implements XmlExporter
{
    private String packageName_;
    private String collectionName_;
    /**
     * Kept as a raw long; it is turned into its string form only when exported.
     */
    private long consistencyToken_;
    private String packageVersion_;
    private String bindOptions_;

    /**
     * Back reference only; the package holds no statements of its own and reads them from this
     * set.
     */
    private PDQXmlStatementSet parentStatementSet_;

    /**
     * Set parent statement set
     * 
     * @param parent
     */
    public void setParentStatementSet(PDQXmlStatementSet parent)
    {
        parentStatementSet_ = parent;
    }

    /**
     * Get collection name
     * 
     * @return
     */
    public String getCollectionName()
    {
        return collectionName_;
    }

    /**
     * Set collection
     * 
     * @param collectionName
     */
    public void setCollectionName(String collectionName)
    {
        collectionName_ = collectionName;
    }

    /**
     * Get consistency token
     * 
     * @return
     */
    public long getConsistencyToken()
    {
        return consistencyToken_;
    }

    /**
     * Set consistency token
     * 
     * @param consistencyToken
     */
    public void setConsistencyToken(long consistencyToken)
    {
        consistencyToken_ = consistencyToken;
    }

    /**
     * Get package name
     * 
     * @return
     */
    public String getPackageName()
    {
        return packageName_;
    }

    /**
     * Set package name
     * 
     * @param packageName
     */
    public void setPackageName(String packageName)
    {
        packageName_ = packageName;
    }

    /**
     * Get package version
     * 
     * @return
     */
    public String getPackageVersion()
    {
        return packageVersion_;
    }

    /**
     * Set package version
     * 
     * @param packageVersion
     */
    public void setPackageVersion(String packageVersion)
    {
        packageVersion_ = packageVersion;
    }

    /**
     * @return statements of the parent statement set, or null if there is none
     */
    public ArrayList<PDQXmlStatement> getStatements()
    {
        // With no parent set this returns null, not an empty list, so callers must check for null.
        if (parentStatementSet_ != null)
        {
            return parentStatementSet_.getStatements();
        }
        return null;
    }

    /**
     * @return bind options.
     */
    public String getBindOptions()
    {
        return bindOptions_;
    }

    /**
     * Set bindoptions
     * 
     * @param bindOptions
     */
    public void setBindOptions(String bindOptions)
    {
        bindOptions_ = bindOptions;
    }

    @SuppressWarnings("boxing")
    @Override
    public String getXml(int indentSpace)
    {
        XmlBuf buf = new XmlBuf(indentSpace);
        // All values are written as attributes of one element, which gets no child elements.
        buf.startElement("package");
        buf.addAttrib("name", packageName_);
        // The token is exported through StatementDescriptorImpl.getTimestampAsString, not as its
        // decimal value.
        buf.addAttrib("consistencyToken",
                StatementDescriptorImpl.getTimestampAsString(consistencyToken_));
        buf.addAttrib("collection", collectionName_);
        buf.addAttrib("version", packageVersion_);
        buf.addAttrib("bindOptions", bindOptions_);
        buf.endElement();
        return buf.toString();
    }

}
