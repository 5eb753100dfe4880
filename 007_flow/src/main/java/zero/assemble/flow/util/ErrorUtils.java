package zero.assemble.flow.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes an error as a map a flow can keep in a variable: message, type and cause (a map too).
 */
public class ErrorUtils {

	public static Map<String, Object> buildErrorMap(Throwable error) {
		if (error == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("message", error.getMessage());
		map.put("type", error.getClass().getName());
		map.put("cause", error.getCause() == error ? null : buildErrorMap(error.getCause()));
		return map;
	}
}
