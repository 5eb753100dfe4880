/*
 * Stand-in for the embedded SQL engine's table function costing (com.ibm.jqe.sql.vti). Hands on to
 * Apache Derby's: Derby's calls reach the implementor's methods with Derby's environment.
 */
package com.ibm.jqe.sql.vti;

import java.lang.reflect.Proxy;
import java.sql.SQLException;

/**
 * Derby calls the default methods, which wrap its environment as this package's VTIEnvironment, by
 * cast or reflective proxy, then call the abstract overloads.
 */
public interface VTICosting extends org.apache.derby.vti.VTICosting {

	double getEstimatedRowCount(VTIEnvironment vtiEnvironment) throws SQLException;

	double getEstimatedCostPerInstantiation(VTIEnvironment vtiEnvironment) throws SQLException;

	boolean supportsMultipleInstantiations(VTIEnvironment vtiEnvironment) throws SQLException;

	default double getEstimatedRowCount(org.apache.derby.vti.VTIEnvironment vtiEnvironment) throws SQLException {
		return getEstimatedRowCount(environment(vtiEnvironment));
	}

	default double getEstimatedCostPerInstantiation(org.apache.derby.vti.VTIEnvironment vtiEnvironment) throws SQLException {
		return getEstimatedCostPerInstantiation(environment(vtiEnvironment));
	}

	default boolean supportsMultipleInstantiations(org.apache.derby.vti.VTIEnvironment vtiEnvironment) throws SQLException {
		return supportsMultipleInstantiations(environment(vtiEnvironment));
	}

	private static VTIEnvironment environment(org.apache.derby.vti.VTIEnvironment derby) {
		if (derby == null || derby instanceof VTIEnvironment) {
			return (VTIEnvironment) derby;
		}
		return (VTIEnvironment) Proxy.newProxyInstance(VTIEnvironment.class.getClassLoader(), new Class<?>[] {VTIEnvironment.class},
				(proxy, method, args) -> method.invoke(derby, args));
	}
}
