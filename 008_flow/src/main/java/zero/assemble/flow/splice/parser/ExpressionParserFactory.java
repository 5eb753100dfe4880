package zero.assemble.flow.splice.parser;

import zero.assemble.flow.splice.SpliceFlow;
import zero.core.context.GlobalContext;

/**
 * Factory of the expression parser
 * 
 */
public class ExpressionParserFactory {
	/**
	 * The global instance of ExpressionParserFactory
	 */
	public static final ExpressionParserFactory instance = new ExpressionParserFactory();

	/**
	 * The default constructor. Only for inheritance.
	 */
	protected ExpressionParserFactory() {
	}

	/**
	 * Creates the parser base on the flow
	 * 
	 * @param flow
	 *            the flow
	 * @return The parser
	 */
	public ExpressionParser getParser(SpliceFlow flow) {
		// The parser is chosen by the flow's expressionLanguage attribute, so every expression in
		// one flow shares a parser type.
		return getParser(flow.getExpressionLanguage());
	}

	/**
	 * Creates a parser for given expression language. If the expressionLanguage
	 * is <tt>null</tt> or empty, then <tt>groovy</tt> is used.
	 * 
	 * @param expressionLanguage
	 *            the expression language
	 * @return the parser
	 */
	public ExpressionParser getParser(String expressionLanguage) {
		if (null == expressionLanguage || expressionLanguage.equals("")) {
			expressionLanguage = "groovy";
		}

		// Lookup is case-insensitive: "Groovy" reads the config key ".../parser#groovy". A missing
		// entry leaves parser null, and the failure surfaces below as an Error.
		String lang = expressionLanguage.toLowerCase();
		String parser = (String) GlobalContext.zget("/config/assemble/flow/expression/parser#" + lang, null);

		try {
			// A new parser instance is created on every call.
			return (ExpressionParser) Class.forName(parser).newInstance();
		} catch (Exception e) {
			throw new Error("Cannot get create expression parser \"" + parser + "\"!", e);
		}
	}

}
