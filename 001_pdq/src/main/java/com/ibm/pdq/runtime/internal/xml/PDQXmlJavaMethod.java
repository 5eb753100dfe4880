/*
 * Holds the class and method name a statement is tied to. The handler fills it from a javaMethod
 * element's children, and getXml writes it back the same way.
 */
package com.ibm.pdq.runtime.internal.xml;

/**
 * The javaMethod element: the class and method a statement came from.
 */
public class PDQXmlJavaMethod implements XmlExporter
{
    private String className_;
    private String methodName_;

    public String getClassName()
    {
        return className_;
    }

    public void setClassName(String className)
    {
        className_ = className;
    }

    public String getMethodName()
    {
        return methodName_;
    }

    public void setMethodName(String methodName)
    {
        methodName_ = methodName;
    }

    @Override
    public String getXml(int indentSpace)
    {
        // addElement skips null values, so with both names null the output is just <javaMethod/>.
        XmlBuf buf = new XmlBuf(indentSpace);
        buf.startElement("javaMethod");
        buf.addElement("className", className_);
        buf.addElement("methodName", methodName_);
        buf.endElement();
        return buf.toString();
    }
}
