// Stand-in for the embedded PHP engine's call context of an extension's PHP function.
package com.ibm.phpj.xapi;

import com.ibm.phpj.xapi.types.XAPIString;

public interface RuntimeContext {

	int countArguments();

	XAPIString getStringArgument(int index);

	void setReturnValue(boolean value);
}
