// Stand-in for the embedded PHP engine's extension manager: one instance of each loaded extension class per
// runtime, told of each request's start and end. Its PHP functions can't be added to an outside php.
package com.ibm.phpj.xapi;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.phpj.reflection.ExtensionInformation;
import com.ibm.phpj.sapi.SAPIException;
import com.ibm.phpj.sapi.SAPIExceptionCode;
import com.ibm.phpj.xapi.annotations.XAPIExtension;

public class ExtensionManager {

	private final RuntimeServices runtimeServices;
	private final Map<String, ExtensionBaseImpl> extensions = new LinkedHashMap<String, ExtensionBaseImpl>();

	ExtensionManager(RuntimeServices runtimeServices) {
		this.runtimeServices = runtimeServices;
	}

	public void loadExtensionClass(Class<?> extensionClass) throws SAPIException {
		XAPIExtension annotation = extensionClass.getAnnotation(XAPIExtension.class);
		if (annotation == null || !ExtensionBaseImpl.class.isAssignableFrom(extensionClass)) {
			throw new SAPIException(SAPIExceptionCode.ExecutionFailed, extensionClass + " is no XAPI extension");
		}
		try {
			ExtensionBaseImpl extension = (ExtensionBaseImpl) extensionClass.getDeclaredConstructor().newInstance();
			extension.runtimeServices = runtimeServices;
			extensions.put(annotation.value(), extension);
		} catch (ReflectiveOperationException e) {
			throw new SAPIException(SAPIExceptionCode.ExecutionFailed, "creating " + extensionClass + ": " + e);
		}
	}

	/** @return the loaded extension of that name, or null */
	public ExtensionInformation getExtensionInformation(String name) {
		ExtensionBaseImpl extension = extensions.get(name);
		return extension == null ? null : new ExtensionInformation(name, extension);
	}

	public void startRequest() {
		for (ExtensionBaseImpl extension : extensions.values()) {
			extension.onStartRequest();
		}
	}

	public void endRequest() {
		for (ExtensionBaseImpl extension : extensions.values()) {
			extension.onEndRequest();
		}
	}
}
