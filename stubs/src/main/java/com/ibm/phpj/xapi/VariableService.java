// Stand-in for the embedded PHP engine's variable service: the variables set for a request, by scope and name.
// The runtime hands $_SERVER on to php as its environment.
package com.ibm.phpj.xapi;

import java.util.HashMap;
import java.util.Map;

import com.ibm.phpj.xapi.array.XAPIArray;

public class VariableService {

	private final Map<String, Object> variables = new HashMap<String, Object>();

	public XAPIArray createArray() {
		return new XAPIArray();
	}

	public void set(VariableScope scope, String name, Object value, int flags) {
		variables.put(scope + "$" + name, value);
	}

	public void setArray(VariableScope scope, String name, XAPIArray value, int flags) {
		set(scope, name, value, flags);
	}

	public void setInteger(VariableScope scope, String name, int value, int flags) {
		set(scope, name, Integer.valueOf(value), flags);
	}

	/** @return the array of that name, or null if none is set */
	public XAPIArray getArray(VariableScope scope, String name) {
		Object value = variables.get(scope + "$" + name);
		return value instanceof XAPIArray ? (XAPIArray) value : null;
	}
}
