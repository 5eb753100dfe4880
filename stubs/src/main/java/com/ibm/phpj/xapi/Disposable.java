// Stand-in for the embedded PHP engine's Disposable interface.
package com.ibm.phpj.xapi;

public interface Disposable {

	void dispose();

	boolean isDisposed();
}
