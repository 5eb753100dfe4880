/*
 * Loads, edits and writes XML capture files through the standard DOM and transformer APIs. An
 * instance holds one document and its root element as shared state. The document must first come
 * from createNewXmlDocument, createXmlDocumentFromFile or setXmlDocument, and
 * initRootElementForXmlDocument must run before setTextValue or the String form of
 * setAttributeValueForNode, which both search from the root. printToFile writes any given document
 * as indented UTF-8 XML through one reused transformer. freeXmlResources drops the document, root,
 * builder and transformer, after which the methods that use them throw NullPointerException.
 */
package com.ibm.pdq.runtime.internal.db.db2;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.wrappers.db2.ConnectionProxyHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlFileHelper {

	private Transformer xmlTransformer_;
	/**
	 * Built in the field initializer, which runs before the constructor body, so a
	 * ParserConfigurationException from setting the entity features surfaces from the constructor.
	 */
	private DocumentBuilder docBuilder_ = newDocumentBuilder();
    private Document dom_;
    private Element rootElement_;
	
	public XmlFileHelper() throws TransformerException, ParserConfigurationException {		
		// One transformer is created here and reused by every printToFile call on this instance.
		xmlTransformer_ = TransformerFactory.newInstance().newTransformer();
		xmlTransformer_.setOutputProperty(OutputKeys.INDENT, "yes");
		xmlTransformer_.setOutputProperty(OutputKeys.METHOD, "xml");

		/* Indent by 3 characters */  
	    xmlTransformer_.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
	}	

	/* Builder that does not resolve external entities */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder();
	}
   
    public static File getXmlCaptureFile(ConnectionProxyHandler connProxyHandler) throws SQLException {
    	// A missing capture file name is reported as an SQLException with error code 10437 instead
    	// of building a File from null.
    	if (connProxyHandler.getStaticProfileCaptureFileName() == null){
    		throw ExceptionFactory.createDataSQLExceptionForOptimizer(connProxyHandler, "captureFileName is not specified", null, null, 10437);
    	}
    	return new File(connProxyHandler.getStaticProfileCaptureFileName());
    }

   public Document getDocumentParser(File xmlFile) throws SAXException, IOException, PrivilegedActionException {
        // The file is opened inside doPrivileged, so an exception while opening it arrives wrapped
        // in PrivilegedActionException, while malformed XML arrives as SAXException.
        return docBuilder_.parse(AccessController.doPrivileged(PrivilegedActionHelper
				.getFileAsBufferedInputStream(xmlFile)));
    }	   
   
    public void printToFile(Document dom, File xmlOutputFile) throws TransformerException, IOException, PrivilegedActionException{
    	BufferedWriter bufWriter = AccessController.doPrivileged(PrivilegedActionHelper
				.getFileAsBufferedWriter(xmlOutputFile, false, "UTF-8"));
		// flush runs before close, and close sits in finally, so the writer is released even when
		// transform throws.
		try {
			xmlTransformer_.transform(new DOMSource(dom), new StreamResult(bufWriter));
			bufWriter.flush();
		} finally {
			bufWriter.close();
		}
    }
    
    public DocumentBuilder getDocumentBuilder() {
    	return docBuilder_;
    }

    public String getTextValue(Element element, String tagName) {
        String textVal = null;
        // getElementsByTagName searches all descendants in document order, and only the first
        // match is used.
        NodeList nodeList = element.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() > 0) {
        	Element elem = (Element) nodeList.item(0);
        	// Returns the first child's node value, which is the text for a text child and null
        	// for an element child; no matching element, or one with no children, yields null.
        	if (elem.getFirstChild() != null)
        		textVal = elem.getFirstChild().getNodeValue();
        			
        } 
        return textVal;
    } 
	

	public void setTextValue(String elementName, String elementValue, String nodeName){
		Text updateText;
		// Looks up the first nodeName element anywhere under the root, then the first elementName
		// element inside it; if either is absent nothing changes.
		NodeList nodelist = rootElement_.getElementsByTagName(nodeName);
		if (nodelist != null && nodelist.getLength() > 0) {
			Element elem = (Element) nodelist.item(0);

			NodeList innerNodeList = elem.getElementsByTagName(elementName);
			if (innerNodeList != null && innerNodeList.getLength() > 0) {
				elem = (Element) innerNodeList.item(0);
				// An existing first child has its value overwritten; an empty element gets a new
				// text node created from dom_, so dom_ must be the document that owns
				// rootElement_.
				if (elem.getFirstChild() != null)
					elem.getFirstChild().setNodeValue(elementValue);
				else {
					updateText = dom_.createTextNode(elementValue);
					elem.appendChild(updateText);
				}
			}
		}
	}			
	
	public void setAttributeValueForNode(Element nodeName, String attrName, String attrValue){
		// A null element is ignored, and a null value removes the attribute instead of setting it,
		// so one call can both set and clear.
		if (nodeName == null)
			return;
		if (attrValue != null)
			nodeName.setAttribute(attrName, attrValue);
		else
			nodeName.removeAttribute(attrName);		
	}

	public void setAttributeValueForNode(String nodeName, String attrName, String attrValue){
		// Same null-removes rule as the Element overload, applied to the first element named
		// nodeName under the root; no match does nothing.
		NodeList nodelist = rootElement_.getElementsByTagName(nodeName);
		if (nodelist != null && nodelist.getLength() > 0) {
			Element elem = (Element) nodelist.item(0);
			if (attrValue != null)
				elem.setAttribute(attrName, attrValue);
			else
				elem.removeAttribute(attrName);
		}
	}


	public void createNewXmlDocument(){
		dom_ =  getDocumentBuilder().newDocument();
	}

    public void createXmlDocumentFromFile(File xmlFile) throws IOException, SAXException, PrivilegedActionException{
		dom_ = getDocumentParser(xmlFile);
	}

	public void initRootElementForXmlDocument(){
		// For a document made by createNewXmlDocument this is null until a root element is
		// appended, and the root-based methods would then throw.
		rootElement_ = dom_.getDocumentElement();
	}

	public Element getRootElement(){
		return rootElement_;
	}

	public Document getXmlDocument(){
		return dom_;
	}

	public void setXmlDocument(Document dom){
		dom_ = dom;
	}

	public void freeXmlResources(){
    	rootElement_ = null;
		dom_ = null;
		xmlTransformer_ = null;
		docBuilder_ = null;
	}
	
	public String byteToHex(byte b) {
	    char hexDigit[] = {
	       '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	    };
	    // Example: byte 0xA3 (-93) shifted right by 4 is -6, masked to 10, giving 'a'; the low
	    // nibble is 3, so the result is "a3". The masks undo sign extension for negative bytes.
	    char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
	    return new String(array);
	}
	
	public static byte[] getConsistencyTokenAsByteArray(String hexString){
		long consistancyToken;
		// The trimmed string is read as base 16; an empty string, or a value above Long.MAX_VALUE
		// such as sixteen digits starting with 8 to f, throws NumberFormatException before any
		// conversion to bytes.
		consistancyToken = Long.parseLong(hexString.trim(), 16);	
		return StatementDescriptorImpl.timestampToBytes(consistancyToken); 
	}
	
}
