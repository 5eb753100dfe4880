package zero.assemble.flow.manager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Makes the ids of flow instances: 20 digits, the time in milliseconds and a sequence number, so
 * an id is a path segment that nothing else in a flow URL looks like.
 */
public class FlowIdCreator {
	public static final FlowIdCreator instance = new FlowIdCreator();

	private static final Pattern ID = Pattern.compile("\\d{20}");

	private final AtomicInteger sequence = new AtomicInteger(new Random().nextInt(10000000));

	public String getSequencialFlowId() {
		return String.format("%013d%07d", System.currentTimeMillis(), Math.floorMod(sequence.getAndIncrement(), 10000000));
	}

	public static boolean match(String id) {
		return id != null && ID.matcher(id).matches();
	}

	/**
	 * @return the first segment of the path that is a flow id, or null
	 */
	public static String retrieveFlowId(String requestPath) {
		for (String segment : requestPath.split("/")) {
			if (match(segment)) {
				return segment;
			}
		}
		return null;
	}
}
