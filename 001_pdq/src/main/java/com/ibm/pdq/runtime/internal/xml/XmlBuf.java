package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayList;

/**
 * Builds the text of one element and its children, two spaces deeper per level. Values are escaped;
 * a null value leaves its attribute or element out.
 */
public class XmlBuf
{
    private final StringBuilder sb_ = new StringBuilder();
    private final int indent_;
    /** Open elements, innermost last, and whether each has children yet. */
    private final ArrayList<String> open_ = new ArrayList<String>();
    private final ArrayList<Boolean> hasChildren_ = new ArrayList<Boolean>();

    public XmlBuf(int indent)
    {
        indent_ = indent;
    }

    private int currentIndent()
    {
        return indent_ + 2 * (open_.size() - 1);
    }

    /** Closes the start tag of the innermost element when its first child comes. */
    private void beforeChild()
    {
        int last = open_.size() - 1;
        if (last >= 0 && !hasChildren_.get(last)) {
            sb_.append('>');
            hasChildren_.set(last, Boolean.TRUE);
        }
    }

    public void startElement(String name)
    {
        beforeChild();
        open_.add(name);
        hasChildren_.add(Boolean.FALSE);
        sb_.append(XmlTags.CRLF).append(XmlTags.space(currentIndent())).append('<').append(name);
    }

    public void addAttrib(String name, String value)
    {
        if (value != null) {
            sb_.append(' ').append(name).append("=\"").append(XmlTags.escapeAttrib(value)).append('"');
        }
    }

    public void addAttrib(String name, int value)
    {
        addAttrib(name, String.valueOf(value));
    }

    public void addElement(String name, String value)
    {
        if (value != null) {
            beforeChild();
            sb_.append(XmlTags.CRLF).append(XmlTags.space(currentIndent() + 2)).append('<').append(name).append('>')
               .append(XmlTags.escapeAttrib(value)).append("</").append(name).append('>');
        }
    }

    public void addBranch(XmlExporter child)
    {
        if (child != null) {
            beforeChild();
            sb_.append(child.getXml(currentIndent() + 2));
        }
    }

    public void endElement()
    {
        int last = open_.size() - 1;
        if (hasChildren_.get(last)) {
            sb_.append(XmlTags.CRLF).append(XmlTags.space(currentIndent())).append("</").append(open_.get(last)).append('>');
        }
        else {
            sb_.append("/>");
        }
        open_.remove(last);
        hasChildren_.remove(last);
    }

    @Override
    public String toString()
    {
        return sb_.toString();
    }
}
