package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.data.handlers.SimpleParamMarkerParameterHandler;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.generator.ParameterHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.security.AccessController;

/**
 * A statement descriptor.
 * <p>
 * Contains a {@link PDQXmlPackage}, {@link PDQXmlStatementAttributes}, {@link PDQXmlParameterMetaData}, {@link PDQXmlResultSetMetaData}.
 * <p>
 * The parent pointer is transient so it won't get written into the xml.
 */
public class PDQXmlStatementDescriptor implements XmlExporter {
    private transient PDQXmlPackage packageInfo_;
    private PDQXmlStatementAttributes statementAttributes_;
    private String methodName_;
    private String sql_;
    private String[] autogenColumnNames_;
    private String statementType_;
    private String parameterHandlerName_;
    private PDQXmlParameterMetaData parameterMetadata_;
    private String rowHandlerName_;
    private PDQXmlResultSetMetaData resultSetMetaData_;
    private String callHandlerName_;
    private int sectionNumber_;

    /**
     * Returns the method name of the SQL statement.
     * 
     * @return A String instance with the method name of the SQL statement.
     */
    public String getMethodName() {
        return methodName_;
    }

    /**
     * Set the method name of the SQL statement.
     * 
     * @param methodName The method name of the SQL statement.
     */
    public void setMethodName(String methodName) {
        this.methodName_ = methodName;
    }

    /**
     * The parameter handler name for this statement.
     * 
     * @return the parameter handler name.
     */
    public String getParameterHandlerName() {
        return parameterHandlerName_;
    }

    /**
     * Set the parameter handler name.
     * 
     * @param parameterHandlerName the name of the parameter handler.
     */
    public void setParameterHandlerName(String parameterHandlerName) {
        this.parameterHandlerName_ = parameterHandlerName;
    }

    /**
     * Returns the parameter metadata.
     * 
     * @return A PDQXmlParameterMetaData instance representing the parameter metadata.
     */
    public PDQXmlParameterMetaData getParameterMetadata() {
        return parameterMetadata_;
    }

    /**
     * Set the parameter metadata.
     * 
     * @param parameterMetadata Parameter metadata.
     */
    public void setParameterMetadata(PDQXmlParameterMetaData parameterMetadata) {
        this.parameterMetadata_ = parameterMetadata;
    }

    /**
     * Returns the result metadata.
     * 
     * @return A PDQXmlResultSetMetaData representing result set metadata.
     */
    public PDQXmlResultSetMetaData getResultSetMetaData() {
        return resultSetMetaData_;
    }

    /**
     * Set the results set metadata.
     * 
     * @param resultSetMetaData The result set metadata.
     */
    public void setResultSetMetaData(PDQXmlResultSetMetaData resultSetMetaData) {
        this.resultSetMetaData_ = resultSetMetaData;
    }

    /**
     * The row handler name.
     * 
     * @return the row handler name.
     */
    public String getRowHandlerName() {
        return rowHandlerName_;
    }

    /**
     * Set the row handler name.
     * 
     * @param rowHandlerName the name of the row handler.
     */
    public void setRowHandlerName(String rowHandlerName) {
        this.rowHandlerName_ = rowHandlerName;
    }

    /**
     * The section number for this statement.
     * 
     * @return Returns the section number for this statement.
     */
    public int getSectionNumber() {
        return sectionNumber_;
    }

    /**
     * Set the statement section number.
     * 
     * @param sectionNumber The statement section number.
     */
    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber_ = sectionNumber;
    }

    /**
     * Get the SQL statement.
     * 
     * @return The SQL statement.
     */
    public String getSql() {
        return sql_;
    }

    /**
     * Set the SQL statement.
     * 
     * @param sql The SQL statement.
     */
    public void setSql(String sql) {
        this.sql_ = sql;
    }

    /**
     * The statement type.
     * 
     * @return the statement type.
     */
    public String getStatementType() {
        return statementType_;
    }

    /**
     * Set the statement type.
     * 
     * @param statementType The statement type to set.
     */
    public void setStatementType(String statementType) {
        this.statementType_ = statementType;
    }

    /**
     * Return the names of the auto-generated columns for this statement (null if none).
     * 
     * @return A String array of the auto-generated column names for a DML statement.
     */
    public String[] getAutogenColumnNames() {
        return autogenColumnNames_;
    }

    /**
     * Set the auto-generated column name for this statement.
     * 
     * @param autogenColumnNames Auto-generated column names.
     */
    public void setAutogenColumnNames(String[] autogenColumnNames) {
        autogenColumnNames_ = autogenColumnNames;
    }

    /**
     * The call handler name for this statement.
     * 
     * @return the call handler name.
     */
    public String getCallHandlerName() {
        return callHandlerName_;
    }

    /**
     * Set the call handler name.
     * 
     * @param callHandlerName the name of the call handler.
     */
    public void setCallHandlerName(String callHandlerName) {
        this.callHandlerName_ = callHandlerName;
    }

    /* @see com.ibm.pdq.runtime.internal.xml.XmlExporter#getXml(int) */
    @Override
    public String getXml(int indentSpace) {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("statementDescriptor");

        buf.addElement("methodName", methodName_);
        buf.addElement("prepareSql", sql_);
        buf.addElement("statementType", statementType_);

        // <autoGeneratedColumnNames>
        if (autogenColumnNames_ != null) {
            buf.startElement("autoGeneratedColumnNames");
            for (String colName : autogenColumnNames_) {
                buf.addElement("columnName", colName);
            }
            buf.endElement();
        }
        // </autoGeneratedColumnNames>

        buf.addElement("parameterHandlerName", parameterHandlerName_);
        buf.addBranch(parameterMetadata_);
        buf.addElement("rowHandlerName", rowHandlerName_);
        buf.addBranch(resultSetMetaData_);
        buf.addBranch(statementAttributes_);
        buf.addElement("callHandlerName", callHandlerName_);

        buf.endElement();
        return buf.toString();
    }

    /**
     * The package information.
     * 
     * @return the package information.
     */
    public PDQXmlPackage getPackageInfo() {
        return packageInfo_;
    }

    /**
     * Sets the package information.
     * 
     * @param packageInfo The package information.
     */
    public void setPackageInfo(PDQXmlPackage packageInfo) {
        this.packageInfo_ = packageInfo;
    }

    /**
     * The statement attributes.
     * 
     * @return the {@link PDQXmlStatementAttributes} for this statement descriptor.
     */
    public PDQXmlStatementAttributes getStatementAttributes() {
        return statementAttributes_;
    }

    /**
     * Set the statement attributes for this statement descriptor.
     * 
     * @param cursor statement attributes for this statement descriptor.
     */
    public void setStatementAttributes(PDQXmlStatementAttributes cursor) {
        this.statementAttributes_ = cursor;
        if (statementAttributes_ != null) {
            statementAttributes_.statementDesc_ = this;
        }
    }

    /**
     * Creates a new command {@link StatementDescriptor} from this class.
     * 
     * @return A new instance of the {@link StatementDescriptor} class.
     * 
     * @exception DataRuntimeException Thrown if this is called when {@link #packageInfo_} is null.
     */
    public StatementDescriptorImpl createStatementDescriptorForBinder() {
        if (null == packageInfo_) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_NO_STMT_DESC_BECAUSE_PKG_NULL"), null,
                                                                          10309);
        }

        return new StatementDescriptorImpl(methodName_,
                                           sql_,
                                           SqlStatementType.getSqlStatementType(statementType_),
                                           PDQXmlStatementAttributes.createStatementAttributesArray(statementAttributes_),
                                           autogenColumnNames_,
                                           null, // parameter handler
                                           (null != parameterMetadata_) ? parameterMetadata_.toIntArray() : null,
                                           null,
                                           (null != resultSetMetaData_) ? resultSetMetaData_.toIntArray() : null,
                                           null,
                                           (CallHandlerWithParameters) null,
                                           packageInfo_.getPackageName(),
                                           packageInfo_.getConsistencyToken(),
                                           packageInfo_.getCollectionName(),
                                           sectionNumber_);
    }

    /**
     * Creates a new command {@link StatementDescriptor}, which can be used for a run time, from this class. It creates a new parameter handlers themselves (either
     * generated or a SimpleParamMarker handler if there is no generated handlers).
     * 
     * @return A new instance of the {@link StatementDescriptor} class.
     * 
     * @exception DataRuntimeException Thrown if this is called when {@link #packageInfo_} is null.
     */
    public StatementDescriptorImpl createStatementDescriptorForRuntime() {
        return createStatementDescriptorForRuntime(null);
    }

    /**
     * Creates a new command {@link StatementDescriptor}, which can be used for a run time, from this class.
     * 
     * @param classLoader The classLoader used to load the generated classes. If null, we will use the thread context classloader.
     * 
     * @return A new instance of the {@link StatementDescriptor} class.
     * 
     * @exception DataRuntimeException Thrown if this is called when {@link #packageInfo_} is null.
     */
    public StatementDescriptorImpl createStatementDescriptorForRuntime(ClassLoader classLoader) {
        if (null == packageInfo_) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_NO_STMT_DESC_BECAUSE_PKG_NULL"), null,
                                                                            10320);
        }

        StatementDescriptorImpl desc = null;

        try {
            desc = new StatementDescriptorImpl(methodName_, sql_, SqlStatementType.getSqlStatementType(statementType_), PDQXmlStatementAttributes.createStatementAttributesArray(statementAttributes_),
                                               autogenColumnNames_, createParameterHandler(classLoader),
                                               (null != parameterMetadata_) ? parameterMetadata_.toIntArray() : null,
                                               createRowHandler(classLoader),
                                               (null != resultSetMetaData_) ? resultSetMetaData_.toIntArray() : null,
                                               null, createCallHandler(classLoader), packageInfo_.getPackageName(),
                                               packageInfo_.getConsistencyToken(), packageInfo_.getCollectionName(), sectionNumber_);
        }
        catch (InstantiationException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CANNOT_CREATE_STMT_DESC"), e,
                                                                            10321);
        }
        catch (IllegalAccessException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CANNOT_CREATE_STMT_DESC"), e,
                                                                            10322);
        }
        catch (ClassNotFoundException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CANNOT_CREATE_STMT_DESC"), e,
                                                                            10323);
        }
        catch (Exception e) {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_CANNOT_CREATE_STMT_DESC"), e,
                                                                            10387);
        }

        // Pass the result set column names on to the descriptor.
        String colNames[] = null;
        if (resultSetMetaData_ != null) {
            colNames = resultSetMetaData_.getColumnNames();
        }
        desc.setResultSetMetaDataColNames(colNames);

        return desc;
    }

    /**
     * Create the call handler for this statement descriptor.
     * 
     * @param classLoader The class loader for the handler.
     * 
     * @return The {@link CallHandlerWithParameters}, or null.
     * 
     * @exception Exception Exception creating the Java object.
     */
    private CallHandlerWithParameters createCallHandler(ClassLoader classLoader) throws Exception {
        // A classLoader was not specified, so get the call handler with the thread context
        // classloader.
        if (classLoader == null) {
            return (callHandlerName_ != null ? (CallHandlerWithParameters) AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(callHandlerName_)).newInstance() : null);
        }
        // A classloader was specified
        else {
            return (callHandlerName_ != null ? (CallHandlerWithParameters) Class.forName(callHandlerName_, true, classLoader).newInstance() : null);
        }
    }

    /**
     * Create the row handler for this statement descriptor.
     * 
     * @param classLoader The class loader for the handler.
     * 
     * @return The {@link RowHandler}, or null.
     * 
     * @exception Exception Exception creating the Java object.
     */
    private RowHandler createRowHandler(ClassLoader classLoader) throws Exception {
        // A classLoader was not specified, so get the row handler with the thread context
        // classloader.
        if (classLoader == null) {
            return (rowHandlerName_ != null ? (RowHandler) AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(rowHandlerName_)).newInstance() : null);
        }
        // A classloader was specified
        else {
            return (rowHandlerName_ != null ? (RowHandler) Class.forName(rowHandlerName_, true, classLoader).newInstance() : null);
        }
    }

    /**
     * Create the parameter handler for this statement descriptor.
     * 
     * @param classLoader The class loader for the handler.
     * 
     * @return The {@link ParameterHandler}.
     * 
     * @exception Exception Exception creating the Java object.
     */
    private ParameterHandler createParameterHandler(ClassLoader classLoader) throws Exception {
        // There was a parameter handler name, so load and instantiate that handler.
        if (parameterHandlerName_ != null) {
            // A classLoader was not specified, so get the parameter handler with the thread context
            // classloader.
            if (classLoader == null) {
                return (ParameterHandler) AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(parameterHandlerName_)).newInstance();
            }
            // A classloader was specified
            else {
                return (ParameterHandler) Class.forName(parameterHandlerName_, true, classLoader).newInstance();
            }
        }
        // No parameter handler name, so create as SimpleParamMarkerParameterHandler
        else {
            final PDQXmlParameterMetaData pmd = parameterMetadata_;
            int[] types = null;
            if (pmd != null) {
                int[][] metadataArray = pmd.toIntArray();
                if (null != metadataArray) {
                    if (metadataArray.length > 1) {
                        types = metadataArray[0];
                    }
                }
            }
            return new SimpleParamMarkerParameterHandler(types);
        }
    }
}
