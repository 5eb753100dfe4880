// Stand-in for the embedded PHP engine's log manager: plain java.util.logging loggers, one per component.
package com.ibm.p8.utilities.log;

import java.util.logging.Logger;

public final class P8LogManager {

	public static final P8LogManager _instance = new P8LogManager();

	private P8LogManager() {
	}

	public Logger getLogger(P8Component component) {
		return Logger.getLogger("com.ibm.p8." + component.name().toLowerCase());
	}
}
