// Stand-in for the embedded PHP engine's logging components.
package com.ibm.p8.utilities.log;

public enum P8Component {
	SAPI
}
