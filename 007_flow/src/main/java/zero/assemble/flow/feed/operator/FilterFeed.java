/*
 * Filters the entries of an Atom feed by reusing the XML Filter operator. It rewrites the event
 * attributes so the selection is every atom:entry and the condition is built from the keywords and
 * condition attributes. It then runs the inherited filter and marks the result as Atom.
 */
package zero.assemble.flow.feed.operator;

import java.util.Map;

import zero.assemble.flow.util.XPathUtils;
import zero.assemble.flow.xml.operator.Filter;
import zero.core.context.GlobalContext;

public class FilterFeed extends Filter {
	public FilterFeed() {
	}
	
	public void onFilterFeedActivity() throws Exception {
		Map<String, Object> parameters = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		parameters.put("select", "//atom:entry");
		
		String condition = (String) GlobalContext.zget("/event/attributes#condition");
		String keywords = (String) GlobalContext.zget("/event/attributes#keywords");
		parameters.put("condition", XPathUtils.generateFilterCondition(keywords, condition));
		
		GlobalContext.zput("/event/attributes", parameters);
		
		super.onFilterActivity();
		
		GlobalContext.zput("/event/resultContentType", "application/atom+xml");
	}
}
