package com.ibm.pdq.runtime.internal.xml;

/**
 * A name and value hint of a named native query.
 */
public class PDQXmlHint
{
    private String name_;
    private String value_;

    public PDQXmlHint(String name, String value)
    {
        name_ = name;
        value_ = value;
    }

    public String getName()
    {
        return name_;
    }

    public String getValue()
    {
        return value_;
    }

    public void setValue(String value)
    {
        value_ = value;
    }
}
