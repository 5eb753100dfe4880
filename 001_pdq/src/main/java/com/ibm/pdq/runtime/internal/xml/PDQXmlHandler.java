/*
 * Builds a PDQXml tree from the SAX events of a PDQ XML file. startElement pushes the element name
 * onto path_. For a container element it also creates the model object, attaches it to its owner
 * and keeps it in a field such as statementSet_ or descriptor_. characters gathers text into
 * text_. endElement hands that text to the object chosen by the parent element's name, clears the
 * field of a container that closes and pops path_. A child is therefore only recorded when its
 * container's start tag came first, and the result is read from getPdqXml once parsing ends.
 */
package com.ibm.pdq.runtime.internal.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the PDQXml tree of a PDQ XML file, both the form PDQXmlWriter writes and
 * the capture form. Elements it does not know (capture records, execution counts, trace info ...)
 * are skipped. Parse errors and bad values are thrown as SAXException.
 */
public class PDQXmlHandler extends DefaultHandler
{
    /**
     * The single root for everything this handler parses, so a second document fed to the same
     * handler adds its statement sets to the same list.
     */
    private final PDQXml pdqXml_ = new PDQXml();
    /** Names of the open elements, innermost last. */
    private final ArrayList<String> path_ = new ArrayList<String>();
    /**
     * Holds the text since the last start or end tag. Both tag callbacks clear it, so when a
     * container closes it only holds the text after its last child.
     */
    private final StringBuilder text_ = new StringBuilder();

    private PDQXmlOriginEnvironment environment_;
    private PDQXmlStatementSet statementSet_;
    private PDQXmlStatement statement_;
    /**
     * Read from the statement start tag and handed to the statementDescriptor created later, since
     * the statement object is not given it; 0 when the attribute is missing.
     */
    private int sectionNumber_;
    private PDQXmlStatementDescriptor descriptor_;
    private ArrayList<String> autogenColumnNames_;
    private PDQXmlParameterMetaData parameterMetaData_;
    private PDQXmlResultSetMetaData resultSetMetaData_;
    private PDQXmlJavaMethod javaMethod_;
    private PDQXmlNamedNativeQuery namedNativeQuery_;
    /**
     * Reset at each hint start tag, so a hint lacking a name or value child gets null instead of
     * the previous hint's text.
     */
    private String hintName_;
    private String hintValue_;

    public PDQXml getPdqXml()
    {
        return pdqXml_;
    }

    /**
     * Called from endElement before the pop, while the last entry is the element being closed, so
     * this is its enclosing element. For the path [programSet, origin, originType] it gives
     * origin, and for the root an empty string, so callers can compare with equals without a null
     * check.
     */
    private String parent()
    {
        return path_.size() > 1 ? path_.get(path_.size() - 2) : "";
    }

    /**
     * True when the name is anywhere on the path, the current element included, not only as the
     * direct parent.
     */
    private boolean inside(String name)
    {
        return path_.contains(name);
    }

    /**
     * Null or blank input gives ifMissing, and other input is trimmed before parsing, so " 12 "
     * gives 12. Text that is not a number, such as "12a", is reported as a SAXException with the
     * NumberFormatException as its cause.
     */
    private static int toInt(String value, int ifMissing) throws SAXException
    {
        if (value == null || value.trim().length() == 0)
            return ifMissing;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new SAXException("Not a number: " + value, e);
        }
    }

    /** The value of a statement attribute name; null when the attribute is missing. */
    private static Integer attributeValue(Attributes atts, String name) throws SAXException
    {
        String value = atts.getValue(name);
        if (value == null || value.length() == 0)
            return null;
        // XmlTags maps a constant name such as CONCUR_READ_ONLY to its ResultSet or
        // PDQXmlStatementAttributes value; a name it does not know stops the parse instead of
        // being dropped.
        Integer result = XmlTags.getAttributeValue(value);
        if (result == null)
            throw new SAXException("Invalid value of " + name + ": " + value);
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Pushed first so path_ holds the current element while it is open; endElement pops it as
        // its last step.
        path_.add(qName);
        // Drops whitespace or text met before this tag, so a leaf's text starts with its own
        // content.
        text_.setLength(0);
        // Only the first matching branch runs. Most nested elements are guarded by their
        // container's field, so an element met outside its expected container is ignored.
        if (qName.equals("programSet"))
        {
            pdqXml_.setVersion(atts.getValue("version"));
        }
        else if (qName.equals("origin"))
        {
            pdqXml_.setOrigin(new PDQXmlOrigin());
        }
        else if (qName.equals("originEnvironment") && pdqXml_.getOrigin() != null)
        {
            environment_ = new PDQXmlOriginEnvironment();
            pdqXml_.getOrigin().setPDQXmlOriginEnvironment(environment_);
        }
        else if (qName.equals("driver") && environment_ != null)
        {
            environment_.setPDQXmlDriver(new PDQXmlDriver());
        }
        else if (qName.equals("database") && environment_ != null)
        {
            environment_.setPDQXmlDatabase(new PDQXmlDatabase());
        }
        else if (qName.equals("connection") && environment_ != null)
        {
            environment_.setPDQXmlConnection(new PDQXmlConnection());
        }
        else if (qName.equals("statementSet"))
        {
            // Each statementSet start tag appends a new set, and the statements that follow go to
            // this set until it closes.
            statementSet_ = new PDQXmlStatementSet();
            statementSet_.setName(atts.getValue("name"));
            statementSet_.setCreationTime(atts.getValue("creationTime"));
            pdqXml_.getStatementSets().add(statementSet_);
        }
        else if (qName.equals("statementSetMetadata") && statementSet_ != null)
        {
            // The children of statementSetMetadata get no model objects; endElement stores each
            // child's text under its element name, and a repeated name replaces the earlier value.
            statementSet_.setStatementSetMetaData(new PDQXmlStatementSetMetaData());
        }
        else if (qName.equals("package") && statementSet_ != null)
        {
            PDQXmlPackage pkg = new PDQXmlPackage();
            pkg.setPackageName(atts.getValue("name"));
            pkg.setCollectionName(atts.getValue("collection"));
            pkg.setPackageVersion(atts.getValue("version"));
            pkg.setBindOptions(atts.getValue("bindOptions"));
            String token = atts.getValue("consistencyToken");
            // A missing or blank token leaves the package's token unset. Otherwise it is read as
            // unsigned hexadecimal, so "1A" gives 26, and sixteen hex digits with the top bit set
            // still fit in a long as a negative value.
            if (token != null && token.trim().length() > 0)
            {
                try
                {
                    pkg.setConsistencyToken(Long.parseUnsignedLong(token.trim(), 16));
                }
                catch (NumberFormatException e)
                {
                    throw new SAXException("Invalid consistency token: " + token, e);
                }
            }
            statementSet_.setPackage(pkg);
        }
        else if (qName.equals("statement") && statementSet_ != null)
        {
            statement_ = new PDQXmlStatement();
            statement_.setId(atts.getValue("id"));
            // A non-numeric sectionNumber makes toInt throw, which fails the whole parse.
            sectionNumber_ = toInt(atts.getValue("sectionNumber"), 0);
            statementSet_.getStatements().add(statement_);
        }
        else if (qName.equals("statementDescriptor") && statement_ != null)
        {
            descriptor_ = new PDQXmlStatementDescriptor();
            // Takes the set's package as it stands at this point, so a package element placed
            // after the statement is not linked. statement_ is only created while statementSet_ is
            // set.
            descriptor_.setPackageInfo(statementSet_.getPackage());
            descriptor_.setSectionNumber(sectionNumber_);
            statement_.setPDQXmlStatementDescriptor(descriptor_);
        }
        else if (descriptor_ != null && qName.equals("autoGeneratedColumnNames"))
        {
            autogenColumnNames_ = new ArrayList<String>();
        }
        else if (descriptor_ != null && qName.equals("parameterMetadata"))
        {
            parameterMetaData_ = new PDQXmlParameterMetaData();
            descriptor_.setParameterMetadata(parameterMetaData_);
        }
        else if (parameterMetaData_ != null && qName.equals("parameter"))
        {
            // Each parameter element adds one entry in document order; a missing db2type,
            // precision or scale reads as 0, and a missing parameterMode as 1.
            parameterMetaData_.add(toInt(atts.getValue("db2type"), 0), toInt(atts.getValue("precision"), 0),
                                   toInt(atts.getValue("scale"), 0), toInt(atts.getValue("parameterMode"), 1));
        }
        else if (descriptor_ != null && qName.equals("resultSetMetadata"))
        {
            resultSetMetaData_ = new PDQXmlResultSetMetaData();
            descriptor_.setResultSetMetaData(resultSetMetaData_);
        }
        else if (resultSetMetaData_ != null && qName.equals("column"))
        {
            PDQXmlRSColumn col = new PDQXmlRSColumn();
            col.setColumnName(atts.getValue("columnName"));
            // The db2type code is stored as read, without being mapped to a JDBC type.
            col.setJdbcType(toInt(atts.getValue("db2type"), 0));
            col.setPrecision(toInt(atts.getValue("precision"), 0));
            col.setScale(toInt(atts.getValue("scale"), 0));
            col.setCcsid(toInt(atts.getValue("ccsid"), 0));
            resultSetMetaData_.add(col);
        }
        else if (descriptor_ != null && qName.equals("statementAttributes"))
        {
            PDQXmlStatementAttributes attrs = new PDQXmlStatementAttributes();
            Integer value;
            // Only attributes that are present and non-empty are set, and absent ones keep the
            // defaults of PDQXmlStatementAttributes.
            if ((value = attributeValue(atts, "resultSetConcurrency")) != null)
                attrs.setConcurrency(value);
            if ((value = attributeValue(atts, "resultSetHoldability")) != null)
                attrs.setHoldability(value);
            if ((value = attributeValue(atts, "resultSetType")) != null)
                attrs.setType(value);
            if ((value = attributeValue(atts, "rowType")) != null)
                attrs.setRowType(value);
            if ((value = attributeValue(atts, "parameterType")) != null)
                attrs.setParameterType(value);
            attrs.setCursorName(atts.getValue("cursorName"));
            // An absent isBindable keeps the default, and any present value other than true, in
            // any letter case, gives false.
            if (atts.getValue("isBindable") != null)
                attrs.setBindable(Boolean.parseBoolean(atts.getValue("isBindable")));
            descriptor_.setStatementAttributes(attrs);
        }
        else if (qName.equals("statementMetadata") && statement_ != null)
        {
            statement_.setPDQXmlStatementMetadata(new PDQXmlStatementMetadata());
        }
        else if (qName.equals("javaMethod") && statement_ != null && statement_.getPDQXmlStatementMetadata() != null)
        {
            // javaMethod is attached only when statementMetadata was started first, and
            // namedNativeQuery likewise needs ormFileMethodInfo; otherwise their children are not
            // recorded.
            javaMethod_ = new PDQXmlJavaMethod();
            statement_.getPDQXmlStatementMetadata().setJavaMethod(javaMethod_);
        }
        else if (qName.equals("ormFileMethodInfo") && statement_ != null && statement_.getPDQXmlStatementMetadata() != null)
        {
            statement_.getPDQXmlStatementMetadata().setOrmFileMethodInfo(new PDQXmlOrmFileMethodInfo());
        }
        else if (qName.equals("namedNativeQuery") && statement_ != null && statement_.getPDQXmlStatementMetadata() != null
                 && statement_.getPDQXmlStatementMetadata().getOrmFileMethodInfo() != null)
        {
            namedNativeQuery_ = new PDQXmlNamedNativeQuery();
            statement_.getPDQXmlStatementMetadata().getOrmFileMethodInfo().setNamedNativeQuery(namedNativeQuery_);
        }
        else if (qName.equals("hint"))
        {
            // A hint's name and value arrive as child elements, so they are only gathered here and
            // added to the query when the hint closes.
            hintName_ = null;
            hintValue_ = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may split one text node over several calls, so the chunks are appended rather than
        // assigned.
        text_.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Taken before the buffer is cleared, so it is the content since the last tag inside this
        // element.
        String text = text_.toString();
        // Computed while path_ still ends with the element being closed, which gives the element
        // this text belongs to.
        String parent = parent();
        text_.setLength(0);

        // At most one branch sets one leaf value, chosen by the parent element. Names, versions
        // and SQL keep their whitespace, while originType, statementType and the handler names are
        // trimmed.
        if (parent.equals("origin") && qName.equals("originType"))
            pdqXml_.getOrigin().setOriginType(text.trim());
        else if (parent.equals("driver") && environment_ != null && environment_.getPDQXmlDriver() != null)
        {
            PDQXmlDriver driver = environment_.getPDQXmlDriver();
            if (qName.equals("driverName"))
                driver.setDriverName(text);
            else if (qName.equals("driverVersion"))
                driver.setDriverVersion(text);
            else if (qName.equals("driverMajorVersion"))
                driver.setDriverMajorVersion(toInt(text, 0));
            else if (qName.equals("driverMinorVersion"))
                driver.setDriverMinorVersion(toInt(text, 0));
        }
        else if (parent.equals("database") && environment_ != null && environment_.getPDQXmlDatabase() != null)
        {
            PDQXmlDatabase database = environment_.getPDQXmlDatabase();
            if (qName.equals("dbProductName"))
                database.setDbProductName(text);
            else if (qName.equals("dbProductVersion"))
                database.setDbProductVersion(text);
            else if (qName.equals("dbProductMajorVersion"))
                database.setDbProductMajorVersion(toInt(text, 0));
            else if (qName.equals("dbProductMinorVersion"))
                database.setDbProductMinorVersion(toInt(text, 0));
        }
        else if (parent.equals("connection") && environment_ != null && environment_.getPDQXmlConnection() != null)
        {
            // A url element holding ipName, port and databaseName children has only whitespace
            // after its last child, so its trimmed text is empty and it is skipped. When both
            // urlString and a non-empty url occur, the later one wins.
            PDQXmlConnection connection = environment_.getPDQXmlConnection();
            // The capture form writes the URL as urlString and splits it into url/{ipName,port,databaseName}.
            if (qName.equals("urlString") || (qName.equals("url") && text.trim().length() > 0))
                connection.setConnectionURL(text.trim());
            else if (qName.equals("connectionUserName"))
                connection.setConnectionUserName(text);
            else if (qName.equals("connectionSchema"))
                connection.setConnectionSchema(text);
        }
        else if (parent.equals("statementSetMetadata") && statementSet_ != null)
            statementSet_.getStatementSetMetaData().getValues().put(qName, text);
        else if (parent.equals("statementDescriptor") && descriptor_ != null)
        {
            // A methodName here and a methodName under javaMethod are told apart only by the
            // parent checks.
            if (qName.equals("methodName"))
                descriptor_.setMethodName(text);
            else if (qName.equals("prepareSql"))
                descriptor_.setSql(text);
            else if (qName.equals("statementType"))
                descriptor_.setStatementType(text.trim());
            else if (qName.equals("parameterHandlerName"))
                descriptor_.setParameterHandlerName(text.trim());
            else if (qName.equals("rowHandlerName"))
                descriptor_.setRowHandlerName(text.trim());
            else if (qName.equals("callHandlerName"))
                descriptor_.setCallHandlerName(text.trim());
        }
        else if (parent.equals("autoGeneratedColumnNames") && autogenColumnNames_ != null && qName.equals("columnName"))
            autogenColumnNames_.add(text);
        else if (parent.equals("javaMethod") && javaMethod_ != null)
        {
            if (qName.equals("className"))
                javaMethod_.setClassName(text);
            else if (qName.equals("methodName"))
                javaMethod_.setMethodName(text);
        }
        else if (parent.equals("namedNativeQuery") && namedNativeQuery_ != null)
        {
            if (qName.equals("name"))
                namedNativeQuery_.setName(text);
            else if (qName.equals("sql"))
                namedNativeQuery_.setSql(text);
        }
        else if (parent.equals("hint") && inside("namedNativeQuery"))
        {
            // inside looks along the whole path, so hint name and value children are gathered only
            // within a namedNativeQuery.
            if (qName.equals("name"))
                hintName_ = text;
            else if (qName.equals("value"))
                hintValue_ = text;
        }

        // closing a container
        if (qName.equals("hint") && namedNativeQuery_ != null)
            namedNativeQuery_.getHints().add(new PDQXmlHint(hintName_, hintValue_));
        else if (qName.equals("autoGeneratedColumnNames") && descriptor_ != null && autogenColumnNames_ != null)
        {
            // Names are copied in document order, and an empty container gives a zero-length
            // array. The field is then cleared so later columnName elements are not gathered.
            descriptor_.setAutogenColumnNames(autogenColumnNames_.toArray(new String[autogenColumnNames_.size()]));
            autogenColumnNames_ = null;
        }
        else if (qName.equals("parameterMetadata"))
            parameterMetaData_ = null;
        else if (qName.equals("resultSetMetadata"))
            resultSetMetaData_ = null;
        else if (qName.equals("statementDescriptor"))
            descriptor_ = null;
        else if (qName.equals("javaMethod"))
            javaMethod_ = null;
        else if (qName.equals("namedNativeQuery"))
            namedNativeQuery_ = null;
        else if (qName.equals("statement"))
            statement_ = null;
        else if (qName.equals("statementSet"))
            statementSet_ = null;
        else if (qName.equals("originEnvironment"))
            environment_ = null;
        // Popped last so that parent() and the dispatch above still see the closing element; each
        // start tag pushed exactly one entry, so the path stays balanced.
        path_.remove(path_.size() - 1);
    }

    @Override
    public void error(SAXParseException e) throws SAXException
    {
        // DefaultHandler ignores recoverable errors such as validation errors; rethrowing makes
        // them end the parse like fatal ones.
        throw e;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException
    {
        // Rethrows the parser's exception unchanged, so its location details reach the caller.
        throw e;
    }
}
