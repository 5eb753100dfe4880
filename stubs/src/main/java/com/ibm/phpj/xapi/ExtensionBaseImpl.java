// Stand-in for the embedded PHP engine's extension base class.
package com.ibm.phpj.xapi;

import java.io.IOException;

public class ExtensionBaseImpl {

	RuntimeServices runtimeServices;

	/** Called as each request starts. */
	public void onStartRequest() {
	}

	/** Called as each request ends. */
	public void onEndRequest() {
	}

	protected RuntimeServices getRuntimeServices() {
		return runtimeServices;
	}

	/** Raises PHP's warning into the script output. */
	protected void wrongParameterCount() throws IOException {
		runtimeServices.getOutputService().write("\nWarning: Wrong parameter count\n".getBytes());
	}
}
