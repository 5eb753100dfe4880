/*
 * Stand-in for the embedded SQL engine's table function environment (com.ibm.jqe.sql.vti): Apache
 * Derby's, which the engine passes to the costing methods.
 */
package com.ibm.jqe.sql.vti;

public interface VTIEnvironment extends org.apache.derby.vti.VTIEnvironment {
}
