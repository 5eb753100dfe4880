// Stand-in for the embedded PHP engine's configuration settings (the type is unnamed in the callers; the name is ours).
package com.ibm.phpj.xapi;

public class ConfigurationSettings {

	private String sapiName;
	private String sapiPrettyName;

	public void setSAPIName(String sapiName) {
		this.sapiName = sapiName;
	}

	public void setSAPIPrettyName(String sapiPrettyName) {
		this.sapiPrettyName = sapiPrettyName;
	}

	@Override
	public String toString() {
		return sapiName + " (" + sapiPrettyName + ")";
	}
}
