// Stand-in for the embedded PHP engine's log levels: DEBUG sits with FINE, below the default INFO.
package com.ibm.p8.utilities.log;

import java.util.logging.Level;

public final class P8Level extends Level {

	private static final long serialVersionUID = 1L;

	public static final P8Level DEBUG = new P8Level("DEBUG", Level.FINE.intValue());

	private P8Level(String name, int value) {
		super(name, value);
	}
}
