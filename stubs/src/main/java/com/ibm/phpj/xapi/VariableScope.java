// Stand-in for the embedded PHP engine's variable scopes.
package com.ibm.phpj.xapi;

public enum VariableScope {
	SuperGlobal, Global
}
