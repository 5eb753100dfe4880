// Stand-in for the embedded PHP engine's configuration service: the php.ini and the -d overrides a runtime runs with.
package com.ibm.phpj.xapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationService {

	private final String configurationFile;
	private final ConfigurationSettings configurationSettings = new ConfigurationSettings();
	private final Map<String, String> overrides = new LinkedHashMap<String, String>();

	public ConfigurationService(String configurationFile) {
		this.configurationFile = configurationFile;
	}

	public ConfigurationSettings getConfigurationSettings() {
		return configurationSettings;
	}

	/** A later override of the same name replaces the earlier one. */
	public void setOverride(String name, String value) {
		overrides.put(name, value);
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public Map<String, String> getOverrides() {
		return overrides;
	}
}
