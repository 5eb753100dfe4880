package zero.assemble.flow.stream.utils;

import javax.xml.stream.XMLOutputFactory;

/**
 * The StAX factories of the flow engine.
 */
public class StAXUtils {
	public static final StAXUtils instance = new StAXUtils();

	private final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

	public XMLOutputFactory getOutputFactory() {
		return outputFactory;
	}
}
