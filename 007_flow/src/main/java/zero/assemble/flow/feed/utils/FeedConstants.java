package zero.assemble.flow.feed.utils;

import javax.xml.namespace.QName;

/**
 * Names of the Atom format.
 */
public interface FeedConstants {
	String ATOM10_NS = "http://www.w3.org/2005/Atom";
	QName ATOM10_FEED_QN = new QName(ATOM10_NS, "feed");
}
