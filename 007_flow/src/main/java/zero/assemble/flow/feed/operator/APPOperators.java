/*
 * Event handlers for Atom Publishing Protocol style entry operations. Each handler reads its
 * inputs from GlobalContext and hands the work to the shared APPClient.instance. The target comes
 * from the "url" key of the /event/attributes map, and the entry from /event/inputMap#entry. A url
 * attribute is made absolute with URIUtils first, while update and delete take the edit link out
 * of the entry itself. Listing writes its value and content type to /event/result and
 * /event/resultContentType. Create and retrieve end with a GET through RESTUtils.invokeByActivity.
 */
package zero.assemble.flow.feed.operator;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.APPClient;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class APPOperators {
	private final static String CLASS_NAME = APPOperators.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, APPOperators.class.getPackage()
			.getName()
			+ ".messages");

	private static final String ATTRIBUTE_KEY_URL = "url";

	/** Operators */

	public void onListEntriesActivity() throws Exception {
		// The attributes map is read without a null check, so a null map makes the get below throw
		// before any request is sent.
		Map<String, Object> parameters = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		String target = (String) parameters.get(ATTRIBUTE_KEY_URL);
		String fullTarget = URIUtils.generateAbsolutePath(target);
		InvocationResult result = APPClient.instance.listEntries(fullTarget);
		GlobalContext.zput("/event/result", result.getValue());
		GlobalContext.zput("/event/resultContentType", result.getContentType());

	}

	public void onCreateEntryActivity() throws Exception {
		Map<String, Object> parameters = (Map<String, Object>) GlobalContext.zget("/event/attributes");
		String target = (String) parameters.get(ATTRIBUTE_KEY_URL);
		String fullTarget = URIUtils.generateAbsolutePath(target);
		Node entry = getInputEntry();

		// After the create call, the location returned for the new entry is read back with a GET.
		String location = APPClient.instance.createEntry(fullTarget, entry);
		RESTUtils.invokeByActivity(Connection.Operation.GET, location, null, null);
	}

	public void onUpdateEntryActivity() throws Exception {
		Node entry = getInputEntry();
		// The target comes only from the entry's edit link, so the input entry must carry one; no
		// url attribute is consulted here.
		String fullTarget = APPClient.instance.getEditLink((Element) entry);
		APPClient.instance.updateEntry(fullTarget, entry);
	}

	public void onRetrieveEntryActivity() throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "ENTER_THIS", this);
		}
		String fullTarget = null;
		// A url attribute wins. Only when it is absent is the input entry's edit link used, and if
		// neither gives a value the activity fails.
		String target = (String) GlobalContext.zget("/event/attributes#url");
		if (target != null) {
			fullTarget = URIUtils.generateAbsolutePath(target);
		} else {
			Node entry = getInputEntry();
			fullTarget = APPClient.instance.getEditLink((Element) entry);
		}
		if (fullTarget == null) {
			throw new RuntimeException("Can not find any url for retrieving entry.");
		}
		RESTUtils.invokeByActivity(Connection.Operation.GET, fullTarget, null, null);
	}

	public void onDeleteEntryActivity() throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "ENTER_THIS", this);
		}
		Node entry = getInputEntry();
		String fullTarget = APPClient.instance.getEditLink((Element) entry);
		// Both an empty and a null edit link are rejected before any delete request is sent.
		if ("".equals(fullTarget) || fullTarget == null) {
			throw new RuntimeException("Invalid entry content: no edit link is found.");
		} else {
			APPClient.instance.deleteEntry(fullTarget, entry);
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "EXIT_URL", fullTarget);
			}
		}
	}

	/** Helper Functions */

	private static Node getInputEntry() {
		// Used by every entry operation: the raw input under the entry key is turned into a DOM
		// node by DOMUtils.
		Object inputContent = GlobalContext.zget("/event/inputMap#entry");
		return DOMUtils.instance.getNode(inputContent);
	}
}
