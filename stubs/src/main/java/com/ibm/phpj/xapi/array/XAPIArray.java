// Stand-in for the embedded PHP engine's PHP array: an ordered map.
package com.ibm.phpj.xapi.array;

import java.util.LinkedHashMap;

public class XAPIArray extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	/** PHP's count(): the entries, and with recursive those of nested arrays too. */
	public int count(boolean recursive) {
		int count = size();
		if (recursive) {
			for (Object value : values()) {
				if (value instanceof XAPIArray) {
					count += ((XAPIArray) value).count(true);
				}
			}
		}
		return count;
	}
}
