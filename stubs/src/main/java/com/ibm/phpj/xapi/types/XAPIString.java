// Stand-in for the embedded PHP engine's PHP string.
package com.ibm.phpj.xapi.types;

public final class XAPIString {

	private final String value;

	public XAPIString(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XAPIString && value.equals(((XAPIString) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
