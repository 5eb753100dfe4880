/*
 * Caches bean introspection results per class in a synchronized, weak-keyed map, introspecting a
 * class on its first request and reusing the stored result on later calls.
 */
package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class BeanInformationCache {

	private static Map<Class<?>, BeanInformation> beanMap_ = Collections
			.synchronizedMap(new WeakHashMap<Class<?>, BeanInformation>(80));

	public static BeanInformation getBeanInformation(Class<?> beanClass) {

		BeanInformation beanInformation = beanMap_
				.get(beanClass);

		// The lookup and the later put are separate synchronized calls, so two threads that miss
		// at once both introspect and the later put replaces the earlier entry.
		if (null != beanInformation) {
			return beanMap_.get(beanClass);
		}
		BeanIntrospection beanIntrospection = new BeanIntrospection();
		try {
			beanInformation = beanIntrospection
					.getBeanInstrospectionInformation(beanClass);
			addBeanToBeanMap(beanClass, beanInformation);
			return beanInformation;
		} catch (DataSQLException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
					Messages.getText("ERR_BEANRH_INST"), e, 10017);
		}

	}

	public static void addBeanToBeanMap(Class<?> beanClass,
			BeanInformation beanInformation) {
		beanMap_.put(beanClass, beanInformation);
	}

}
