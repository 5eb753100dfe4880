package com.ibm.pdq.runtime.internal.qoc;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Class loader of the table functions: the calling thread's context class loader, which sees the
 * application's element classes.
 */
class VTIClassLoaderHelper {

	static ClassLoader getCurrentThreadClassLoader() {
		return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
			public ClassLoader run() {
				return Thread.currentThread().getContextClassLoader();
			}
		});
	}
}
