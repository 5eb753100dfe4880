/*
 * Reads an XML flow definition with StAX and builds a SpliceFlow from it. Every public entry point
 * ends in the XMLStreamReader overload, which walks start elements. The process element creates
 * the flow and its root activity, variable elements declare flow variables, and any other element
 * goes to "parseActivity" handlers through parserDispatcher. After the closing process tag, data
 * links are processed and the flow is validated on request.
 */
package zero.assemble.flow.splice.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.PersistPolicy;
import zero.assemble.flow.manager.Parser;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;

/**
 * Parse the XML in splice format
 * 
 * 
 */
public class SpliceParser implements Parser {
	/**
	 * Parser the process in the flow
	 * 
	 * @param reader
	 *            the XML reader
	 * @return the pointer to the flow
	 */
	private SpliceFlow processProcess(XMLStreamReader reader) {
		String name = reader.getAttributeValue("", "name");
		if (name == null || name.equals("")) {
			throw new ParserException("Process must have a name! Please Check!");
		}
		// A missing or empty expressionLanguage becomes "Groovy". A given value is trimmed but
		// keeps its case, so " GROOVY " is stored as "GROOVY"; ExpressionParserFactory later
		// lowercases it for its configuration lookup.
		String expressionLang = reader.getAttributeValue("", "expressionLanguage");
		if (expressionLang == null || expressionLang.length() == 0) {
			expressionLang = "Groovy";
		} else {
			expressionLang = expressionLang.trim();
		}
		// Any other language, compared ignoring case, is rejected, so every flow returned here
		// uses Groovy.
		if (!expressionLang.equalsIgnoreCase("Groovy")) {
			throw new ParserException(
					"Unsupported expression lanugage! The flow engine only supports \"Groovy\" as the expression language!");
		}
		String persistPolicyValue = reader.getAttributeValue("", "persistPolicy");
		// An absent persistPolicy means on. Enum valueOf is case-sensitive, so a given value must
		// match a constant name exactly or it is reported as unsupported.
		PersistPolicy persistPolicy = PersistPolicy.on;
		if (persistPolicyValue != null) {
			try {
				persistPolicy = PersistPolicy.valueOf(persistPolicyValue);
			} catch (IllegalArgumentException ie) {
				throw new ParserException(
						"Unsupported persistence policy! The valid value could be \"on\"(default), \"failed\" or \"off\"!");
			}

		}
		SpliceFlow flow = new SpliceFlow(name);
		flow.setExpressionLanguage(expressionLang);
		flow.setPersistPolicy(persistPolicy);
		return flow;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.manager.Parser#parse(java.io.InputStream, boolean)
	 */
	public SpliceFlow parse(InputStream inputStream, boolean validate) throws Exception {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// external entities are not resolved
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xsreader = inputFactory.createXMLStreamReader(inputStream);
		return parse(xsreader, validate);
	}

	/**
	 * Parse the flow from the flow file. The validation is true.
	 * 
	 * @param file
	 *            the flow file
	 * @return the SpliceFlow
	 * @throws Exception
	 */
	public SpliceFlow parse(File file) throws Exception {
		return parse(file, true);
	}

	/**
	 * Parse the flow from the flow file
	 * 
	 * @param file
	 *            the flow file
	 * @param validate
	 *            whether need validation
	 * @return the SpliceFlow
	 * @throws Exception
	 */
	public SpliceFlow parse(File file, boolean validate) throws Exception {
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return parse(fis, validate);
		}

		finally {
			// This stream is closed here because closing an XMLStreamReader does not close its
			// underlying input source.
			if (fis != null)
				fis.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.assemble.flow.manager.Parser#parse(java.io.Reader, boolean)
	 */
	public SpliceFlow parse(Reader reader, boolean validate) throws Exception {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// external entities are not resolved
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xsreader = inputFactory.createXMLStreamReader(reader);
		return parse(xsreader, validate);
	}

	/**
	 * Parse the flow from the flow string
	 * 
	 * @param flow
	 *            the flow string
	 * @param validate
	 *            whether need validation
	 * @return the SpliceFlow
	 * @throws Exception
	 */
	public SpliceFlow parse(String flow, boolean validate) throws Exception {
		return parse(new StringReader(flow), validate);
	}

	/**
	 * Parse the flow from the XML stream reader. The reader is closed
	 * afterwards.
	 */
	protected SpliceFlow parse(XMLStreamReader reader, boolean validate) {
		// The flag is stored before the loop, so it is already set while every activity handler
		// runs.
		GlobalContext.zput("/request/flow/validation", validate);
		SpliceFlow flow = null;
		SpliceActivity rootActivity = null;

		try {
			L1: while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					QName elemName = reader.getName();
					// The process element must come first, because any other start element met
					// while flow is still null raises ParserException.
					if (elemName.equals(Constants.QN_PROCESS)) {
						flow = processProcess(reader);
						rootActivity = new SpliceActivity("__root__");
						flow.setRoot(rootActivity);
						// Only namespaces declared on the process element itself are counted, and
						// each prefix and URI pair is copied into the flow's namespace context,
						// which is cast to FlowNamespaceContext.
						int n = reader.getNamespaceCount();
						FlowNamespaceContext nsctx = (FlowNamespaceContext) flow.getNamespaceContext();
						for (int i = 0; i < n; i++) {
							String prefix = reader.getNamespacePrefix(i);
							String namespaceURI = reader.getNamespaceURI(i);
							nsctx.setNamespace(prefix, namespaceURI);
						}
					} else if (elemName.equals(Constants.QN_VARIABLE)) {
						if (null == flow)
							throw new ParserException("<process> is not found.");
						processVariable(reader, flow);
					} else {
						if (null == flow)
							throw new ParserException("<process> is not found.");
						// Handlers receive the flow, the root activity as parent, the element's
						// local name and namespace URI, and the shared reader positioned on the
						// element's start tag.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("flow", flow);
						map.put("parent", rootActivity);
						map.put("localName", elemName.getLocalPart());
						map.put("namespaceURI", elemName.getNamespaceURI());
						map.put("reader", reader);

						try {
							EventEngine.fire("parseActivity", map, parserDispatcher);
						} catch (FileNotFoundException e) {
							// Checked exceptions from handler resolution are wrapped in
							// RuntimeException, not ParserException.
							throw new RuntimeException(e);
						} catch (NoSuchMethodException e) {
							throw new RuntimeException(e);
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					QName qn = reader.getName();
					// Parsing stops at the closing process tag, and nothing after it is read.
					if (qn.equals(Constants.QN_PROCESS))
						break L1;
				}
			}
			Utils.processDataLink(flow, rootActivity);
			if (validate)
				flow.validate();
		} catch (XMLStreamException ex) {
			throw new ParserException("Invalid flow format: " + ex.getMessage(), ex);
		} finally {
			// The reader is closed whether or not parsing succeeded; if closing fails, its
			// ParserException replaces any exception already thrown from the try block.
			try {
				reader.close();
			} catch (XMLStreamException ex) {
				throw new ParserException("Failed to close the XML stream reader : " + ex.getMessage(), ex);
			}
		}

		return flow;
	}

	/**
	 * Declares one flow variable. The name must pass Utils.checkName, and only the name and value
	 * attributes are allowed. The initial value comes from the value attribute or, if that is
	 * absent, from the element's text, and the flow's expression parser turns it into an
	 * expression.
	 */
	private void processVariable(XMLStreamReader reader, SpliceFlow flow) throws XMLStreamException {
		String name = reader.getAttributeValue("", "name");
		if (name == null) {
			throw new ParserException("<variable> must have a valid name!");
		}
		if (!Utils.checkName(name)) {
			throw new ParserException("the variable name \"" + name + "\" is not valid!");
		}
		int n = reader.getAttributeCount();
		for (int i = 0; i < n; i++) {
			String attrName = reader.getAttributeLocalName(i);
			if (!attrName.equals("name") && !attrName.equals("value"))
				throw new ParserException("Unsupported attribut " + attrName + "\" in <variable> \"" + name + "\"!");
		}

		String value = reader.getAttributeValue("", "value");
		if (value == null) {
			// getElementText reads text up to the element's end tag and leaves the reader on that
			// END_ELEMENT; a child element makes it throw XMLStreamException.
			value = reader.getElementText();
		}
		if (value == null) {
			throw new ParserException("No initial value of <variable> \"" + name + "\"!");
		}
		Expression expr = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(value);
		flow.declareVariable(name, expr);

		// This runs in both cases, and when the value came from the element text the reader
		// already sits on the variable's end tag.
		Utils.toEndElement(reader, Constants.QN_VARIABLE);
	}

	/**
	 * Dispatcher for the "parseActivity" event. When the configured handlers resolve to an empty
	 * list, it appends a single handler naming ExtensionActivityParser, so an element with no
	 * registered parser still gets a handler.
	 */
	public static final EventDispatcher parserDispatcher = new EventDispatcher() {
		@Override
		public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers,
				Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
			List<HandlerData> handlerDataList = super.resolveHandlers(configuredHandlers, eventData);
			if (handlerDataList.isEmpty()) {
				// fall back to the extension activity parser
				HandlerInfo info = new HandlerInfo();
				info.handler = "zero.assemble.flow.splice.parser.ExtensionActivityParser.class";

				HandlerData data = new HandlerData(info);
				handlerDataList.add(data);
			}
			return handlerDataList;
		}
	};

}
