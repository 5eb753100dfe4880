package com.ibm.pdq.runtime.internal.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parsed parameter markers, kept per original SQL text so each statement is parsed once.
 */
public class ParameterInformationCache {

	private static final Map<String, ParameterInfoArray> cache_ = new ConcurrentHashMap<String, ParameterInfoArray>();

	public static ParameterInfoArray getParameterInformation(String sql) {
		return cache_.get(sql);
	}

	public static void addToParameterInformationMap(String sql, ParameterInfoArray parameterInfoArray) {
		cache_.put(sql, parameterInfoArray);
	}
}
