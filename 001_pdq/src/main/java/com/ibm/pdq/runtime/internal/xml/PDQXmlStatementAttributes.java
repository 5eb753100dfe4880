package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.internal.metadata.StatementAttributes;

/**
 * Contains cursor info for a {@link PDQXmlStatementDescriptor}.
 * <p>
 * Note that we don't represent any derived values in this class.<br>
 * 
 * For example, instead of storing "FORWARD_ONLY", "UPDATABLE", etc. we store just the raw values from the statement.
 */
public class PDQXmlStatementAttributes implements XmlExporter {
    /**
     * These defaults stay non-null unless a setter passes null. So createStatementAttributesArray
     * falls back to the StatementAttributes defaults only for fields that were explicitly cleared.
     */
    private Integer concurrency_ = 1007; // default if not specified
    private Integer holdability_ = 2; // default if not specified = close by commit
    private Integer type_ = 1003; // default if not specified at all
    /**
     * 1 matches SINGLE_ROW_PARAMETERS.
     */
    private Integer parameterType_ = 1; // default if not specified at all
    /**
     * 5 matches MULTI_ROW_RESULT.
     */
    private Integer rowType_ = 5;
    private String cursorName_;
    private Boolean isBindable_;
    /**
     * Back pointer set by PDQXmlStatementDescriptor.setStatementAttributes; getXml reads the
     * statement type through it.
     */
    PDQXmlStatementDescriptor statementDesc_;

    public final static int SINGLE_ROW_PARAMETERS = 1;
    public final static int MULTI_ROW_PARAMETERS = 2;
    public final static int NO_PARAMETERS = 3;
    public final static int SINGLE_ROW_RESULT = 4;
    public final static int MULTI_ROW_RESULT = 5;

    /**
     * @return the concurrency
     */
    public Integer getConcurrency() {
        return concurrency_;
    }

    /**
     * @param concurrency the concurrency to set
     */
    public void setConcurrency(Integer concurrency) {
        this.concurrency_ = concurrency;
    }

    /**
     * @return the holdability
     */
    public Integer getHoldability() {
        return holdability_;
    }

    /**
     * @param holdability the holdability to set
     */
    public void setHoldability(Integer holdability) {
        this.holdability_ = holdability;
    }

    /**
     * @return the type
     */
    public Integer getType() {
        return type_;
    }

    /**
     * @param type the type to set
     */
    public void setType(Integer type) {
        this.type_ = type;
    }

    /* @see com.ibm.pdq.runtime.internal.xml.XmlExporter#getXml(int) */
    @Override
    public String getXml(int indentSpace) {
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("statementAttributes"); // <statementAttributes

        // Requires this object to be attached to a descriptor whose statement type is set. Any
        // type containing "QUERY" gets the cursor attributes, while other types write only
        // parameterType and isBindable.
        String statType = statementDesc_.getStatementType();
        if (statType.contains("QUERY")) {
	        buf.addAttrib("cursorName", cursorName_); // cursorName="..."
	        buf.addAttrib("resultSetConcurrency", XmlTags.getConcurrencyName(concurrency_)); // resultSetConcurrency="..."
	        buf.addAttrib("resultSetHoldability", XmlTags.getHoldabilityName(holdability_)); // resultSetHoldability="..."
	        buf.addAttrib("resultSetType", XmlTags.getCursorTypeName(type_)); // resultSetType="..."
	        buf.addAttrib("rowType", XmlTags.getStatementAttributesRowTypeName(rowType_)); // rowType="..."
        }

        buf.addAttrib("parameterType", XmlTags.getStatementAttributesParameterTypeName(parameterType_)); 
                                                                                                      // parameterType="..."
        if (isBindable_ != null) {
            buf.addAttrib("isBindable", String.valueOf(isBindable_)); // isBindable="true"
        }
        buf.endElement(); // </statementAttributes/>
        return buf.toString();
    }

    /**
     * Create the array that holds a set of statement attributes.
     * 
     * @param stmtAttrib The statement attributes, or null.
     * 
     * @return The array of statement attributes.
     */
    static int[] createStatementAttributesArray(PDQXmlStatementAttributes stmtAttrib) {
        // Slot layout is 0 parameter type, 1 row type, 2 concurrency, 3 holdability, 4 type. A
        // null stmtAttrib returns the defaults unchanged.
        int[] attributes = StatementAttributes.getStatementAttributesDefaultArray();
        if (stmtAttrib != null) {
            // Override the defaults with actual values.
            if (stmtAttrib.concurrency_ != null) {
                attributes[2] = stmtAttrib.concurrency_;
            }
            if (stmtAttrib.holdability_ != null) {
                attributes[3] = stmtAttrib.holdability_;
            }
            if (stmtAttrib.type_ != null) {
                attributes[4] = stmtAttrib.type_;
            }
            if (stmtAttrib.parameterType_ != null) {
                attributes[0] = stmtAttrib.parameterType_;
            }
            if (stmtAttrib.rowType_ != null) {
                attributes[1] = stmtAttrib.rowType_;
            }
        }
        return attributes;
    }

    /**
     * Return the parameter type, or null.
     * 
     * @return The parameter type, or null.
     */
    public Integer getParameterType() {
        return parameterType_;
    }
    
    /**
     * Set the parameter type.
     * 
     * @param parameterType The new parameter type.
     */
    public void setParameterType(Integer parameterType) {
        this.parameterType_ = parameterType;
    }
    
    /**
     * Return the results type, or null.
     * 
     * @return The results type, or null.
     */
    public Integer getRowType() {
        return rowType_;
    }
    
    /**
     * Set the results type.
     * 
     * @param rowType The new results type.
     */
    public void setRowType(Integer rowType) {
        this.rowType_ = rowType;
    }

    /**
     * The cursor name.
     * 
     * @return The cursor name, or null.
     */
    public String getCursorName() {
        return cursorName_;
    }
    
    /**
     * Set the cursor name.
     * 
     * @param cursorName The cursor name.
     */
    public void setCursorName(String cursorName) {
        this.cursorName_ = cursorName;
    }

    /**
     * Is the statement bindable.
     * 
     * @return true if the statement is bindable.
     */
    public boolean isBindable() {
        // An unset value means bindable.
        if (isBindable_ == null) return true;
        return isBindable_;
    }
    
    /**
     * Specify if ths statement is bindable.
     * 
     * @param isBindable true if this statement is bindable.
     */
    public void setBindable(boolean isBindable) {
        this.isBindable_ = isBindable;
    }
}
