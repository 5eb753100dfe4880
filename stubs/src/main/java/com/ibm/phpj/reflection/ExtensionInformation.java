// Stand-in for the embedded PHP engine's description of a loaded extension.
package com.ibm.phpj.reflection;

public class ExtensionInformation {

	private final String name;
	private final Object extension;

	public ExtensionInformation(String name, Object extension) {
		this.name = name;
		this.extension = extension;
	}

	public Object getExtension() {
		return extension;
	}

	@Override
	public String toString() {
		return name;
	}
}
