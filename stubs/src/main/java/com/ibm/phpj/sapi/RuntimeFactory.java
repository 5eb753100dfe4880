// Stand-in for the embedded PHP engine's runtime factory: runtimes that hand scripts on to Debian's php.
package com.ibm.phpj.sapi;

import com.ibm.phpj.xapi.ConfigurationService;

public final class RuntimeFactory {

	private RuntimeFactory() {
	}

	/** @param configurationFile the php.ini to run with, or null for php's own lookup */
	public static ConfigurationService createConfigurationService(String configurationFile) {
		return new ConfigurationService(configurationFile);
	}

	/** Each script runs in its own php process, so nothing is left to release on exit. */
	public static RuntimeManager createRuntime(ConfigurationService configurationService, boolean disposeOnExit) {
		return new RuntimeManager(configurationService);
	}
}
