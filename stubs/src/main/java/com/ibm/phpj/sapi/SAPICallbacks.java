// Stand-in for the embedded PHP engine's SAPI callbacks, which the embedding program implements.
package com.ibm.phpj.sapi;

public interface SAPICallbacks {

	String getEnv(String name);

	void logError(byte[] message);

	int readPostData(byte[] buffer, int offset, int bytes);
}
