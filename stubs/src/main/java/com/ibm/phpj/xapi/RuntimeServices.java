// Stand-in for the embedded PHP engine's runtime services: the services of one runtime.
package com.ibm.phpj.xapi;

public class RuntimeServices {

	private final OutputService outputService = new OutputService();
	private final VariableService variableService = new VariableService();
	private final ExtensionManager extensionManager = new ExtensionManager(this);

	public OutputService getOutputService() {
		return outputService;
	}

	public VariableService getVariableService() {
		return variableService;
	}

	public ExtensionManager getExtensionManager() {
		return extensionManager;
	}
}
