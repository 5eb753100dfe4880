package com.ibm.pdq.runtime.internal.xml;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader class for reading XML files using SAX API
 */
public class PDQXmlReader
{
    private PDQXml pdqXML_;

    /**
     * Used by getStatementDescriptorsForRuntime when building descriptors; null until
     * setClassLoader is called.
     */
    private ClassLoader classLoader_;

    public PDQXmlReader()
    {
    }

    /**
     * Gets the PDQXml object
     * 
     * @return PDQXml object
     */
    public PDQXml getPDQXml()
    {
        return pdqXML_;
    }

    /**
     * Parses the input source
     * 
     * @param s InputStream with PDQXml input
     * @exception ParserConfigurationException
     * @exception SAXException
     * @exception IOException
     */
    public void parse(InputStream s) throws ParserConfigurationException, SAXException,
                                    IOException
    {
        // A new factory is created on every call, so the settings below never leak between parses.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false); // default
        // Must come before newSAXParser, because factory features only apply to parsers created
        // afterwards.
        disableExternalEntities(factory);
        SAXParser parser = factory.newSAXParser();

        // No encoding is set here, so the parser takes it from the XML declaration.
        InputSource inputSource = new InputSource(s); // encoding set in XML header
        PDQXmlHandler dh = new PDQXmlHandler();
        // handlers are registered on the XMLReader directly instead of being passed to parse
        parser.getXMLReader().setContentHandler(dh);
        parser.getXMLReader().setErrorHandler(dh);
        parser.parse(inputSource, (DefaultHandler) null);
        // Stored only after parse returns normally; a failed parse leaves the previous result in
        // place.
        pdqXML_ = dh.getPdqXml();
    }

    /**
     * Turns off resolution of external entities and external DTDs where the parser supports it.
     * 
     * @param factory the factory to configure
     */
    private static void disableExternalEntities(SAXParserFactory factory)
    {
        String[] features = { "http://xml.org/sax/features/external-general-entities", //$NON-NLS-1$
                              "http://xml.org/sax/features/external-parameter-entities", //$NON-NLS-1$
                              "http://apache.org/xml/features/nonvalidating/load-external-dtd" }; //$NON-NLS-1$
        for (String feature : features)
        {
            // Each feature is set separately, so one the parser rejects does not stop the others
            // from being turned off.
            try
            {
                factory.setFeature(feature, false);
            }
            catch (Exception ex)
            {
                // feature not supported by this parser
            }
        }
    }

    /**
     * Parses the file
     * 
     * @param xmlFileName File with PDQXml input
     * @exception PrivilegedActionException if some security exception occurs.
     */
    public void parseFile(String xmlFileName) throws PrivilegedActionException
    {
        // The stream is opened inside doPrivileged; a failure while opening it surfaces as
        // PrivilegedActionException.
        BufferedInputStream bis = AccessController.doPrivileged(PrivilegedActionHelper.getResourceOrFileAsBufferedInputStream(xmlFileName));

        parseStream(bis);
    }

    /**
     * Parses the xmlStream
     * 
     * @param fis InputStream with PDQXml value
     * @exception PDQDataRuntimeException If there are any parsing exceptions are found
     */
    public void parseStream(InputStream fis)
    {
        try
        {
            // Any exception, checked or not, is wrapped in one runtime exception carrying the
            // ERR_PARSE_XML message and code 10299.
            parse(fis);
        }
        catch (Exception ex)
        {
            throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
                                                                            Messages.getText("ERR_PARSE_XML"), //$NON-NLS-1$
                                                                            ex,
                                                                            10299);
        }
    }

    /**
     * This method gets the statement descriptors from pdqXML_ parsed input.
     * 
     * @return StatementDescriptor instances for all sql stmts described in the pdqXML file.
     */
    public List<StatementDescriptor> getStatementDescriptorsForRuntime()
    {
        // Call only after a successful parse; until then pdqXML_ is null.
        List<PDQXmlStatementSet> stmtSets = pdqXML_.getStatementSets();

        ArrayList<StatementDescriptor> list = new ArrayList<StatementDescriptor>();

        for (PDQXmlStatementSet stmtSet : stmtSets)
        {
            for (PDQXmlStatement pdqXmlStatement : stmtSet.getStatements())
            {
                // One descriptor per statement, in document order across all sets, each built with
                // classLoader_.
                list.add(pdqXmlStatement.getPDQXmlStatementDescriptor().createStatementDescriptorForRuntime(classLoader_));
            }
        }
        return list;
    }

    /**
     * Gets the Statements
     * 
     * @return List&lt;PDQXmlStatement&gt; containing list of statements in xml file.
     */
    public List<PDQXmlStatement> getStatements()
    {
        // Flattens every set into a new list; the statement objects themselves are shared, not
        // copied.
        List<PDQXmlStatementSet> stmtSets = pdqXML_.getStatementSets();

        ArrayList<PDQXmlStatement> list = new ArrayList<PDQXmlStatement>();
        for (int i = 0; i < stmtSets.size(); ++i)
        {
            List<PDQXmlStatement> statements = stmtSets.get(i).getStatements();
            list.addAll(statements);
        }
        return list;
    }

    /**
     * This method creates corresponding StatementDescriptor instance for the passed PDQXmlStatementDescriptor.
     * 
     * @param stmtDesc
     * @return StatementDescriptor implementation instance for the passed PDQXmlStatementDescriptor.
     */
    public StatementDescriptor createStatementDescriptorForRuntime(PDQXmlStatementDescriptor stmtDesc)
    {
        // Unlike getStatementDescriptorsForRuntime, this passes no class loader.
        return stmtDesc.createStatementDescriptorForRuntime();
    }

    /**
     * Test to see if properly working
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        if (args.length < 1)
        {
            System.out.println("XML File name is required.");
            // Exits with status 1 when no file name is given.
            System.exit(1);
        }

        String xmlFileName = args[0];

        System.out.println("Processing file " + xmlFileName);

        try
        {
            PDQXmlReader xmlReader = new PDQXmlReader();
            xmlReader.parseFile(xmlFileName);

            System.out.println("Number of statements found: " + xmlReader.getStatements().size());

            PDQXml pdqXml = xmlReader.getPDQXml();
                        final List<PDQXmlStatementSet> stmtSets = pdqXml.getStatementSets();
                        
                        // The copy goes to the second argument, else to test.xml in the working directory.
                        FileOutputStream fos = new FileOutputStream(args.length > 1 ? args[1] : "test.xml"); //$NON-NLS-1$
                        try
                        {

                            // Round trip: the parsed model is written back out through the writer,
                            // with start and end calls nested in document order.
                            PDQXmlWriter xmlWriter = new PDQXmlWriter(fos);

                            xmlWriter.startDocument(pdqXml);


                            for (int i = 0; i < stmtSets.size(); ++i)
                            {
                                PDQXmlStatementSet stmtSet = stmtSets.get(i);
                                xmlWriter.startStatementSet(stmtSet);

                                List<PDQXmlStatement> statements = stmtSet.getStatements();
                                for (int j = 0; j < statements.size(); ++j)
                                {
                                    xmlWriter.addStatement(statements.get(j));
                                }
                                xmlWriter.endStatementSet(stmtSet);
                            }
                            xmlWriter.endDocument(pdqXml);
                        }
                        finally
                        {
                            // Closed even if writing fails partway.
                            fos.close();
                        }
        }
        catch (Exception e)
        {
            // Errors are only printed, so the process still ends normally.
            e.printStackTrace();
        } 
    }
	    
    /**
     * Gets the classLoader
     * 
     * @return classLoader
     */
    public ClassLoader getClassLoader()
    {
        return classLoader_;
    }

    /**
     * Sets the classLoader
     * 
     * @param classLoader
     */
    public void setClassLoader(ClassLoader classLoader)
    {
        classLoader_ = classLoader;
    }
}
